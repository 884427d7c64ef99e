/*
 * Combines native proxy operations and listener registration in one type.
 */
package com.torberel.imagealigner;

public interface ObservableNativeProxy extends NativeProxy, ObservableProxy{

}

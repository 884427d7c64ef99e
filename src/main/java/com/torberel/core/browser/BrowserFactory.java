/*
 * Declares a public class in the browser package with no members.
 */
package com.torberel.core.browser;

public class BrowserFactory 
{
}

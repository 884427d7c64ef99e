/*
 * Stand-in for the old "layout" TableLayoutConstants; the constants are those of
 * info.clearthought.layout.TableLayoutConstants, served by Maven Central.
 */
package layout;

public interface TableLayoutConstants extends info.clearthought.layout.TableLayoutConstants {
}

/*
 * Stand-in for the old package-less "layout" TableLayout that the code imports.
 * It hands on to info.clearthought.layout.TableLayout, served by Maven Central.
 */
package layout;

public class TableLayout extends info.clearthought.layout.TableLayout {

    public TableLayout() {
        super();
    }

    public TableLayout(double[][] size) {
        super(size);
    }
}

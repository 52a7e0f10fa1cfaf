/*
 * Plain holder for one row of the widgets table, filled by readWidget and read during schema
 * upgrade for its widget id, zoom setting and column count.
 */
package svp.taptap.storage;

public class WidgetSettings {
    private long id;
    private int rows;
    private int columns;
    private int widgetId;
    /**
     * Kept as a boolean here, although the table stores an integer.
     */
    private boolean useZoom;

    public void setId(long id) {
        this.id = id;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public boolean isUseZoom() {
        return useZoom;
    }

    public void setUseZoom(boolean useZoom) {
        this.useZoom = useZoom;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }
}

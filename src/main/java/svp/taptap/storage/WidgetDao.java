/*
 * Reads and writes the apps and widgets tables of the shared DatabaseHelper database. Instance
 * methods use the database field, so open() must be called first. Static methods take an
 * SQLiteDatabase argument, which lets schema upgrades call them on the database being upgraded.
 * Multi-row inserts run in one transaction, and rows map to AppEntry and WidgetSettings through
 * the column arrays, whose order fixes the cursor indexes used by readApp and readWidget.
 */
package svp.taptap.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WidgetDao {
	private SQLiteDatabase database;
    private DatabaseHelper helper;
	/**
	 * The order must match the indexes in readApp, from 0 for _id to 5 for iconresource.
	 */
	private static String[] appColumns = new String[] { "_id", "package", "activity", "position", "widgetid", "iconresource" };
    /**
     * The order must match readWidget; it differs from the order in which the table is created,
     * which does not matter because queries name their columns.
     */
    private static String[] widgetColumns = new String[] { "_id", "widgetid", "rows", "columns", "usezoom" };

	public WidgetDao(Context context){
        helper = DatabaseHelper.getInstance(context);
    }

    public void open(){
        database = helper.getWritableDatabase();
    }

    /**
     * Does nothing, so the database from open() stays usable afterwards.
     */
    public void close(){
    }

    /**
     * Each row takes its widget id from its own AppEntry, and one compiled statement is rebound
     * for each row.
     */
    public static void insertApps(SQLiteDatabase db, List<AppEntry> apps) {
         int length = apps.size();
        db.beginTransaction();
        try {
            String sql = "insert into apps (widgetid, package, activity, position, iconresource) values (?, ?, ?, ?, ?)";
            SQLiteStatement statement = db.compileStatement(sql);

            for (int i = 0; i < length; i++) {
                statement.bindLong(1, apps.get(i).getWidgetId());
                statement.bindString(2, apps.get(i).getPackageName());
                statement.bindString(3, apps.get(i).getActivityName());
                statement.bindLong(4, apps.get(i).getPosition());
                statement.bindLong(5, apps.get(i).getIconResource());
                statement.executeInsert();
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the widget's rows and inserts the new list inside one transaction, so a failed
     * insert also rolls back the delete. The widgetid argument replaces each entry's own widget
     * id, and an empty list just clears the widget.
     */
    public void replaceApps(List<AppEntry> apps, int widgetid) {
        int length = apps.size();
        database.beginTransaction();
        try {
            deleteWidgetApps(widgetid);
            String sql = "insert into apps (widgetid, package, activity, position, iconresource) values (?, ?, ?, ?, ?)";
            SQLiteStatement statement = database.compileStatement(sql);

            for (int i = 0; i < length; i++) {
                statement.bindLong(1, widgetid);
                statement.bindString(2, apps.get(i).getPackageName());
                statement.bindString(3, apps.get(i).getActivityName());
                statement.bindLong(4, apps.get(i).getPosition());
                statement.bindLong(5, apps.get(i).getIconResource());
                statement.executeInsert();
            }
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes every row of both tables, for all widgets.
     */
    public void clearAll(){
        database.delete("apps", null, null);
        database.delete("widgets", null, null);
    }

    public static List<WidgetSettings> loadWidgets(SQLiteDatabase db){
        List<WidgetSettings> widgets = new ArrayList<WidgetSettings>();

        Cursor cursor = db.query("widgets", widgetColumns,
                null, null, null, null, null);

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            WidgetSettings widget = readWidget(cursor);
            widgets.add(widget);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return widgets;
    }

    /**
     * rows and columns bound position inclusively, so 2 and 5 select positions 2, 3, 4 and 5 of
     * that widget.
     */
    public List<AppEntry> loadApps(int widgetid, int rows, int columns) {
        List<AppEntry> app_list = new ArrayList<AppEntry>();

        String[] selectionArgs = {String.valueOf(widgetid), String.valueOf(rows), String.valueOf(columns)};
        Cursor cursor = database.query("apps", appColumns,
                "widgetid=? AND position>=? AND position<=?", selectionArgs, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            AppEntry app = readApp(cursor);
            app_list.add(app);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        Log.w("TTW", "loadAppsList: count=" + String.valueOf(app_list.size()));
        return app_list;
    }

    public static List<AppEntry> loadAllApps(SQLiteDatabase db){
        List<AppEntry> list = new ArrayList<AppEntry>();

        Cursor cursor = db.query("apps", appColumns,
                null, null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            AppEntry app = readApp(cursor);
            list.add(app);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        Log.w("TTW", "loadAllAppsList: count=" + String.valueOf(list.size()));
        return list;
    }

    /**
     * Returns the highest stored position for the widget, read from the single row that the MAX
     * aggregate returns.
     */
    public int maxPosition(int widgetid) {
        Cursor cursor = database.query("apps", new String[] { "MAX(position)" },
                "widgetid = " + widgetid, null, null, null, null);

        cursor.moveToFirst();

        // -1 when the widget has no apps: MAX then gives one NULL row.
        int max = -1;
        if (!cursor.isAfterLast() && !cursor.isNull(0)) {
            max = cursor.getInt(0);
        }
        cursor.close();
        return max;
    }

    /**
     * Unlike loadApps, this returns the widget's rows at every position.
     */
    public List<AppEntry> loadAppsForWidget(int widgetid) {
        List<AppEntry> app_list = new ArrayList<AppEntry>();

        Cursor cursor = database.query("apps", appColumns,
                "widgetid = " + widgetid, null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            AppEntry app = readApp(cursor);
            app_list.add(app);
            cursor.moveToNext();
        }

        // make sure to close the cursor
        cursor.close();
        Log.w("TTW", "loadAppsList2: count="+String.valueOf(app_list.size()));
        return app_list;
    }

    /**
     * Also called by replaceApps inside its transaction, so this delete is rolled back along with
     * it.
     */
    public void deleteWidgetApps(final int appWidgetId) {
        System.out.println("WidgetList deleted with id: " + appWidgetId);
        database.delete("apps", "widgetid = " + String.valueOf(appWidgetId), null);
    }

    /**
     * Copies one apps row using the index order of appColumns.
     */
    private static AppEntry readApp(Cursor cursor) {
        AppEntry app = new AppEntry();
        app.setRowId(cursor.getLong(0));
        app.setPackageName(cursor.getString(1));
        app.setActivityName(cursor.getString(2));
        app.setPosition(cursor.getInt(3));
        app.setWidgetId(cursor.getInt(4));
        app.setIconResource(cursor.getInt(5));
        return app;
    }

    private static WidgetSettings readWidget(Cursor cursor) {
        WidgetSettings widget = new WidgetSettings();
        widget.setId(cursor.getLong(0));
        widget.setWidgetId(cursor.getInt(1));
        widget.setRows(cursor.getInt(2));
        widget.setColumns(cursor.getInt(3));
        // usezoom is stored as an integer, and any non-zero value reads as true.
        widget.setUseZoom(cursor.getInt(4) != 0);
        return widget;
    }
}

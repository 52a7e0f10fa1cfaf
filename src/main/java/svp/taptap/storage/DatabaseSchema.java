/*
 * Creates the widgets table and upgrades it. Widget settings from schema versions 1 to 3 are
 * copied into per-widget SharedPreferences files, and the table is then rebuilt empty.
 */
package svp.taptap.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

import svp.taptap.MyApplication;
import svp.taptap.R;

public class DatabaseSchema {

    public static void createWidgetTable(SQLiteDatabase db) {
        db.execSQL("create table widgets(_id integer primary key autoincrement, widgetid integer not null,columns integer not null,rows integer not null,usezoom integer not null);");
    }

    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(AppsTable.class.getName(),
                "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data (no no no)");

        // Version 1 tables have no usezoom column; adding it with default 1 lets loadWidgets below
        // read all five columns.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE widgets ADD COLUMN usezoom integer not null DEFAULT 1;");
        }

        // older widget settings are moved into per-widget preferences before the table is rebuilt
        if(oldVersion == 1 || oldVersion == 2 || oldVersion == 3) {
            Context context = MyApplication.getInstance().getApplicationContext();
            List<WidgetSettings> list = WidgetDao.loadWidgets(db);
            for (int i = 0; i < list.size(); i++) {
                // There is one preference file per widget, for example taptap_prefix_42 for widget
                // id 42.
                String prefName = "taptap_prefix_" + String.valueOf(list.get(i).getWidgetId());
                SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                // Clearing first makes setDefaultValues with readAgain true fill every key from
                // R.xml.preferences, so only zoom and columns below keep their old table values.
                pref.edit().clear().commit();
                PreferenceManager.setDefaultValues(context, prefName, Context.MODE_PRIVATE, R.xml.preferences, true);
                SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("pref_use_zoom", list.get(i).isUseZoom());
                editor.putInt("pref_columns", list.get(i).getColumns());
                editor.commit();
            }
        }

        // Every upgrade ends here, so the widgets table always comes back empty whatever the old
        // version was.
        db.execSQL("DROP TABLE IF EXISTS widgets");
        createWidgetTable(db);

    }
}

/*
 * Tests of the widget's stored layouts and the rows it renders. Before each test 13 launcher apps
 * are installed with falling install times. layout reads a widget's entries through WidgetDao and
 * sorts them, so that index i is the entry expected at cell position i. The layout under id -1 is
 * the default that placing a widget copies. Broadcasts are delivered straight to
 * TapTapWidget.onReceive, and the checks cover both id -1 and the placed widget.
 */
package svp.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import svp.taptap.storage.AppEntry;
import svp.taptap.storage.AppLayout;
import svp.taptap.storage.WidgetDao;
import svp.taptap.storage.WidgetSettings;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Context context = Apps.context();

    @Before
    public void setUp() {
        Apps.reset();
        // 13 apps: positions 0 to 12, two rows of 12 columns.
        for (int i = 0; i < 13; i++) {
            // The char arithmetic gives packages appa to appm, with install times from 1000 down
            // to 988.
            Apps.install("com.example.app" + (char) ('a' + i), "App " + i, 1000 - i);
        }
    }

    private List<AppEntry> layout(int widgetId) {
        WidgetDao dao = new WidgetDao(context);
        dao.open();
        List<AppEntry> apps = dao.loadAppsForWidget(widgetId);
        // Sorting by AppEntry's natural order lets the tests use a list index as a position, for
        // example get(12) for row 1, cell 0.
        Collections.sort(apps);
        return apps;
    }

    private AppEntry find(List<AppEntry> apps, String packageName) {
        for (AppEntry app : apps) {
            if (app.getPackageName().equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    @Test
    public void placingAWidgetCopiesTheDefaultLayoutAndShowsItsApps() {
        int id = Apps.placeWidget();

        // The default layout under id -1 and the copy for the new widget each hold all 13 apps.
        assertEquals(13, layout(-1).size());
        assertEquals(13, layout(id).size());
        WidgetSettings settings = AppLayout.readConfig(context, id);
        assertEquals(12, settings.getColumns());
        assertTrue(settings.isUseZoom());

        RemoteViewsService.RemoteViewsFactory rows = Apps.rows(id);
        // 13 apps at 12 columns fill one row and spill one app into a second row, so there are 2
        // rows.
        assertEquals(2, rows.getCount());
        AppEntry first = layout(id).get(0);
        assertEquals(Uri.parse("android.resource://" + first.getPackageName() + "/" + first.getIconResource()),
                Apps.image(rows.getViewAt(0), 0));
        AppEntry last = layout(id).get(12);
        assertEquals(Uri.parse("android.resource://" + last.getPackageName() + "/" + last.getIconResource()),
                Apps.image(rows.getViewAt(1), 0));
        // Position 13 holds no app, so its cell's image is set to Uri.EMPTY rather than left
        // unset.
        assertEquals(Uri.EMPTY, Apps.image(rows.getViewAt(1), 1));
    }

    @Test
    public void withZoomACellOpensThePopupAndWithoutItTheApp() {
        int id = Apps.placeWidget();

        // Row 1, cell 0 is position 1 × 12 + 0 = 12, which the fill-in intent carries along with
        // the widget id.
        Intent zoom = Apps.fillIn(Apps.rows(id).getViewAt(1), 0);
        assertEquals(new ComponentName("svp.taptap", "svp.taptap.ZoomActivity"), zoom.getComponent());
        assertEquals(12, zoom.getIntExtra("svp.taptap.cellposition", -1));
        assertEquals(id, zoom.getIntExtra("svp.taptap.appWidgetId", -1));

        // The config is saved again with 12 columns and zoom off, so a cell's tap now opens the
        // app itself.
        AppLayout.saveConfig(context, id, 12, false);
        RemoteViews row = Apps.rows(id).getViewAt(0);
        // With 12 columns, row 0, cell 3 is layout index 3.
        AppEntry app = layout(id).get(3);
        assertEquals(new ComponentName(app.getPackageName(), app.getActivityName()), Apps.fillIn(row, 3).getComponent());
    }

    @Test
    public void refreshDropsRemovedAppsAndAddsNewOnesAtTheFirstFreePosition() {
        int id = Apps.placeWidget();
        // The position is read before uninstalling, while appc is still in the layout.
        int freed = find(layout(id), "com.example.appc").getPosition();
        Apps.uninstall("com.example.appc");
        // The new app is installed without a refresh, so it shows up only once the refresh
        // broadcast arrives.
        Apps.install("com.example.zeta", "Zeta", 5000);

        new TapTapWidget().onReceive(context, new Intent("svp.taptap.action.ACTION_WIDGET_REFRESH"));

        for (int widgetId : new int[]{-1, id}) {
            List<AppEntry> apps = layout(widgetId);
            assertEquals(13, apps.size());
            assertNull(find(apps, "com.example.appc"));
            // The new app takes the freed position instead of going to the end at 13, so the count
            // stays 13 and the row count stays 2.
            assertEquals(freed, find(apps, "com.example.zeta").getPosition());
        }
        assertEquals(2, Apps.rows(id).getCount());
    }

    @Test
    public void aRemovedPackageLeavesEveryLayout() {
        int id = Apps.placeWidget();
        Apps.uninstall("com.example.appb");

        // The package goes in a "package:" URI, the form of the data in a removal broadcast.
        new TapTapWidget().onReceive(context, new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:com.example.appb")));

        assertNull(find(layout(-1), "com.example.appb"));
        assertNull(find(layout(id), "com.example.appb"));
        // The app is only removed here and nothing fills its place, so 12 remain.
        assertEquals(12, layout(id).size());
    }

    @Test
    public void deletingAWidgetDropsItsRowsAndSettings() {
        int id = Apps.placeWidget();

        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
        deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        new TapTapWidget().onReceive(context, deleted);

        assertTrue(layout(id).isEmpty());
        WidgetDao dao = new WidgetDao(context);
        dao.open();
        // maxPosition gives -1 when the widget has no rows.
        assertEquals(-1, dao.maxPosition(id));
        assertNull(AppLayout.readConfig(context, id));
        // Only the deleted widget's data goes; the default layout keeps all 13 apps.
        assertEquals(13, layout(-1).size());
    }

    @Test
    public void upgradingAnOldDatabaseKeepsItsLayouts() {
        // The loop builds each older schema by hand. Version 1 has no usezoom, version 2 adds
        // usezoom to widgets, and version 3 also adds iconresource with default 7 to apps.
        for (int version = 1; version <= 3; version++) {
            // Clearing the helper here lets the file be deleted and rebuilt without an open helper
            // still pointing at it.
            Apps.reset();
            context.deleteDatabase("taptap.db");
            SQLiteDatabase old = context.openOrCreateDatabase("taptap.db", 0, null);
            old.execSQL("create table apps(_id integer primary key autoincrement, package text not null, "
                    + "activity text not null, position integer not null, widgetid integer"
                    + (version == 3 ? ", iconresource integer not null default 7" : "") + ");");
            old.execSQL("create table widgets(_id integer primary key autoincrement, widgetid integer not null, "
                    + "columns integer not null, rows integer not null" + (version > 1 ? ", usezoom integer not null" : "") + ");");
            old.execSQL("insert into apps (package, activity, position, widgetid) values (?, ?, ?, ?)",
                    new Object[]{"com.example.appa", "com.example.appa.Main", 4, 21});
            old.execSQL("insert into widgets (widgetid, columns, rows" + (version > 1 ? ", usezoom" : "")
                    + ") values (21, 7, 3" + (version > 1 ? ", 0" : "") + ")");
            // setVersion stores the schema version that SQLiteOpenHelper compares against on open,
            // which triggers the upgrade.
            old.setVersion(version);
            old.close();

            // Opening through WidgetDao is the step that runs the upgrade.
            List<AppEntry> apps = layout(21);

            assertEquals(1, apps.size());
            assertEquals(4, apps.get(0).getPosition());
            // Version 3 keeps its stored icon 7, while older rows get this app's launcher icon.
            assertEquals(version == 3 ? 7 : R.drawable.ic_launcher, apps.get(0).getIconResource());
            SharedPreferences prefs = context.getSharedPreferences("taptap_prefix_21", 0);
            // The widgets row is moved into the widget's own preferences. Version 1 had no usezoom
            // and ends with zoom on, while versions 2 and 3 stored 0 and end with zoom off. A zoom
            // grid of "3x3" is added.
            assertEquals(7, prefs.getInt("pref_columns", 0));
            assertEquals(version == 1, prefs.getBoolean("pref_use_zoom", false));
            assertEquals("3x3", prefs.getString("pref_key_zoom_icons", null));
            SQLiteDatabase upgraded = context.openOrCreateDatabase("taptap.db", 0, null);
            // After the upgrade the widgets table is empty, since its rows now live in
            // preferences.
            assertTrue(WidgetDao.loadWidgets(upgraded).isEmpty());
            upgraded.close();
        }
    }
}

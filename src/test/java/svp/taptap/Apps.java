/*
 * Helpers that stand in for the home screen and package manager in Robolectric tests. reset clears
 * static state that survives between tests, so each test class calls it first in its setup.
 * install and uninstall register and remove launcher apps in Robolectric's package manager. A test
 * installs apps before placeWidget, since placing a widget builds its layout from what is
 * installed then. rows binds the widget service's factory, and image and fillIn read what a row
 * set on a cell from the private action list of RemoteViews, filtered by the cell's view id.
 */
package svp.taptap;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.a.a.a.Billing;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import svp.taptap.storage.DatabaseHelper;

/**
 * Test helpers that play the launcher's part: installing launcher apps, placing a widget and
 * reading the rows of its factory.
 */
public class Apps {

    /**
     * Drops the state that outlives a test in static fields: the database helper and owned items.
     */
    public static void reset() {
        // The helper is reached through its private static field. Closing it before clearing the
        // field releases the open database, so a later test does not keep using a helper tied to
        // an earlier test's database file.
        DatabaseHelper helper = ReflectionHelpers.getStaticField(DatabaseHelper.class, "instance");
        if (helper != null) {
            helper.close();
        }
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        // The stub Billing keeps owned items in a static set, so an item marked owned in one test
        // would make the next test premium unless it is cleared here.
        Billing.setOwned("com.taptap.buy", false);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs a launcher app: its activity is packageName + ".Main", its icon this app's launcher
     * icon, looked up in this app's resources.
     */
    public static void install(String packageName, String label, long installTime) {
        // The label goes into nonLocalizedLabel on both the application and the activity, so
        // loading a label needs no string resource in the installed package.
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        activity.nonLocalizedLabel = label;
        // This app's own icon ID can be resolved for the fake package because the resources map is
        // pointed at this app's resources below.
        activity.icon = R.drawable.ic_launcher;
        activity.applicationInfo = app;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        // Tests use the install time to set the apps' order: ZoomActivityTest gives app i the time
        // i and expects it at position i.
        info.firstInstallTime = installTime;
        shadowOf(context().getPackageManager()).installPackage(info);
        // The activity is added after its package and before its intent filter, because the filter
        // is attached by component name to an activity that is already registered.
        shadowOf(context().getPackageManager()).addOrUpdateActivity(activity);
        ShadowPackageManager.resources.put(packageName, context().getResources());
        // The MAIN plus LAUNCHER filter is what makes the activity appear when launcher activities
        // are queried.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(context().getPackageManager()).addIntentFilterForActivity(
                    new ComponentName(packageName, activity.name), filter);
        } catch (Exception e) {
            // The checked exception is rethrown as an AssertionError, so install needs no throws
            // clause and a failed registration fails the test.
            throw new AssertionError(e);
        }
    }

    public static void uninstall(String packageName) {
        // The same packageName + ".Main" name is rebuilt here, so this only undoes apps added
        // through install. The steps run in the reverse of install's order: filter, then activity,
        // then package.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context().getPackageManager()).clearIntentFilterForActivity(activity);
        shadowOf(context().getPackageManager()).removeActivity(activity);
        shadowOf(context().getPackageManager()).removePackage(packageName);
    }

    public static int placeWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context());
        // Returns the new widget's id. WidgetTest shows that placing a widget copies the default
        // layout for it.
        return shadowOf(manager).createWidget(TapTapWidget.class, R.layout.taptap_widget);
    }

    /**
     * Binds TapTapWidgetService's factory for the widget, as a launcher does, and loads its rows.
     */
    public static RemoteViewsService.RemoteViewsFactory rows(int appWidgetId) {
        TapTapWidgetService service = Robolectric.setupService(TapTapWidgetService.class);
        // The widget id travels in the intent's EXTRA_APPWIDGET_ID, as a launcher's binding intent
        // would carry it.
        Intent intent = new Intent(context(), TapTapWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        // onCreate runs before onDataSetChanged, as a host calls them, so the rows are loaded
        // before a caller reads getCount or getViewAt.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /**
     * The image a row sets on one of its cells, or null.
     */
    public static Uri image(RemoteViews row, int cell) {
        Uri uri = null;
        // The loop keeps the last match, so if a cell's image is set twice the later value wins,
        // just as RemoteViews applies its actions in order.
        for (Object action : actions(row, cell)) {
            // ReflectionAction is a private inner class of RemoteViews, so it is matched by simple
            // name, and its method name and argument are read from private fields.
            if (action.getClass().getSimpleName().equals("ReflectionAction")
                    && "setImageURI".equals(ReflectionHelpers.getField(action, "mMethodName"))) {
                uri = ReflectionHelpers.getField(action, "mValue");
            }
        }
        return uri;
    }

    /**
     * The fill-in intent a row sets on one of its cells, or null.
     */
    public static Intent fillIn(RemoteViews row, int cell) {
        Intent intent = null;
        for (Object action : actions(row, cell)) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")) {
                // A SetOnClickResponse wraps a RemoteResponse, and the intent given to
                // setOnClickFillInIntent is kept in that response's mFillIntent.
                intent = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
            }
        }
        return intent;
    }

    private static List<Object> actions(RemoteViews row, int cell) {
        // The list is copied so that removeIf leaves the RemoteViews' own actions untouched. cell
        // is an index into TapTapWidgetService.cellIds, and each action is assumed to carry an int
        // mViewId.
        List<Object> actions = new ArrayList<Object>(ReflectionHelpers.<List<Object>>getField(row, "mActions"));
        actions.removeIf(action -> (int) ReflectionHelpers.getField(action, "mViewId") != TapTapWidgetService.cellIds[cell]);
        return actions;
    }
}

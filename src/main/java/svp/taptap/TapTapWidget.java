/*
 * Draws and maintains the home-screen widgets, with updateWidgets as the single drawing path. It
 * makes sure the default layout and each widget's config exist in storage, builds each widget's
 * RemoteViews with buildViews, and tells the list to reload from TapTapWidgetService. onUpdate
 * calls it directly; onReceive first brings the stored layouts in step with installed apps after a
 * refresh tap or a package broadcast, then calls it for every widget. onDeleted drops a removed
 * widget's layout, and each of these opens a WidgetDao and closes it when done.
 */
package svp.taptap;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.taptap.editor.EditorActivity;
import svp.taptap.storage.AppLayout;
import svp.taptap.storage.WidgetDao;

/**
 * The home-screen widget. Each widget shows the rows of its own layout, a copy of the default
 * layout (-1) made when it is placed, served by TapTapWidgetService.
 */
public class TapTapWidget extends AppWidgetProvider {
    /**
     * The widget's refresh button broadcasts this action back to this provider, where onReceive
     * handles it.
     */
    public static final String ACTION_WIDGET_REFRESH = "svp.taptap.action.ACTION_WIDGET_REFRESH";

    /**
     * The launcher activities the package manager lists.
     */
    public static List<ResolveInfo> getInstalledApps(Context c) {
        // Returns one ResolveInfo per activity that answers MAIN with the LAUNCHER category, so a
        // package with two launcher activities appears twice.
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        return c.getPackageManager().queryIntentActivities(main, 0);
    }

    /**
     * The same apps, oldest install first.
     */
    public static List<ResolveInfo> sortByInstallTime(List<ResolveInfo> apps, Context c) {
        final PackageManager pm = c.getPackageManager();
        // Sorts a copy and leaves the caller's list in its order; Collections.sort is stable, so
        // apps with equal install times keep their input order.
        List<ResolveInfo> sorted = new ArrayList<ResolveInfo>(apps);
        Collections.sort(sorted, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo r1, ResolveInfo r2) {
                // Install times are looked up from the package manager on every comparison; they
                // are not cached.
                return Long.compare(installTime(pm, r1), installTime(pm, r2));
            }
        });
        return sorted;
    }

    private static long installTime(PackageManager pm, ResolveInfo app) {
        try {
            return pm.getPackageInfo(app.activityInfo.packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that can no longer be found counts as time 0 and so sorts first.
            return 0;
        }
    }

    /**
     * Creates the default layout when it is missing, gives each new widget its settings and a copy
     * of it, then renders the widgets.
     */
    public static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetDao dao = new WidgetDao(context);
        dao.open();
        // The default layout -1 is built from all launcher apps before any widget's config is set
        // up below.
        if (AppLayout.readConfig(context, -1) == null) {
            AppLayout.resetAll(context, dao, getInstalledApps(context));
        }
        for (int appWidgetId : appWidgetIds) {
            // Only widgets with no stored config are initialised, so drawing an existing widget
            // again keeps its layout.
            if (AppLayout.readConfig(context, appWidgetId) == null) {
                AppLayout.initConfig(context, appWidgetId);
                AppLayout.normalizePositions(dao, appWidgetId);
            }
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId));
            // Makes the list's factory reload its rows; updateAppWidget alone does not refresh the
            // collection's data.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
        }
        dao.close();
    }

    private static RemoteViews buildViews(Context context, int appWidgetId) {
        // Each widget's settings live in their own preferences file named by its id, e.g.
        // taptap_prefix_42.
        SharedPreferences prefs = context.getSharedPreferences("taptap_prefix_" + String.valueOf(appWidgetId),
                Context.MODE_PRIVATE);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.taptap_widget);

        Intent service = new Intent(context, TapTapWidgetService.class);
        service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The data makes the intent unique to the id, so each widget binds its own factory.
        service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_list, service);

        // WidgetViewsFactory's fill-in intents set the component and the action of each cell.
        Intent template = new Intent(context, SettingsActivity.class);
        template.putExtra("svp.taptap.appWidgetId", appWidgetId);
        // The widget id as request code gives each widget its own template PendingIntent.
        views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context, appWidgetId, template,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        | Intent.FILL_IN_COMPONENT | Intent.FILL_IN_ACTION));

        String widgetValue = context.getString(R.string.pref_titlebar_widget_value);
        // The title bar is shown when the stored position equals the widget value, and also when
        // nothing is stored, since that value is the default.
        boolean titlebar = prefs.getString("pref_titlebar_position", widgetValue).equals(widgetValue);
        views.setViewVisibility(R.id.widget_titlebar, titlebar ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.widget_settings, openFor(context, SettingsActivity.class, appWidgetId));
        views.setOnClickPendingIntent(R.id.widget_editor, openFor(context, EditorActivity.class, appWidgetId));
        Intent refresh = new Intent(context, TapTapWidget.class);
        refresh.setAction(ACTION_WIDGET_REFRESH);
        // All widgets share request code 0, and their refresh intents are identical, so one
        // PendingIntent serves them all.
        views.setOnClickPendingIntent(R.id.widget_refresh,
                PendingIntent.getBroadcast(context, 0, refresh, PendingIntent.FLAG_IMMUTABLE));

        boolean transparent = prefs.getBoolean("pref_transparent_background", false);
        // Calls setBackgroundResource on the root view, with the transparent colour when the
        // preference is on.
        views.setInt(R.id.widget_root, "setBackgroundResource",
                transparent ? android.R.color.transparent : R.color.widget_background);
        return views;
    }

    private static PendingIntent openFor(Context context, Class<?> cls, int appWidgetId) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("svp.taptap.appWidgetId", appWidgetId);
        // The widget id as request code keeps a separate PendingIntent per widget and activity;
        // FLAG_UPDATE_CURRENT replaces its extras with the current id.
        return PendingIntent.getActivity(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        WidgetDao dao = new WidgetDao(context);
        dao.open();
        // Only the deleted widgets' layouts are removed; the default layout -1 is left in place.
        for (int appWidgetId : appWidgetIds) {
            AppLayout.removeWidget(context, dao, appWidgetId);
        }
        dao.close();
    }

    /**
     * A refresh, or an app installed, changed or removed, brings the default layout and every
     * widget's in step, then renders the widgets again.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first dispatches the standard widget broadcasts to onUpdate and
        // onDeleted.
        super.onReceive(context, intent);
        String action = intent.getAction();
        boolean refresh = ACTION_WIDGET_REFRESH.equals(action);
        // Any other action stops here, after the base handling.
        if (!refresh && !Intent.ACTION_PACKAGE_ADDED.equals(action) && !Intent.ACTION_PACKAGE_CHANGED.equals(action)
                && !Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TapTapWidget.class));
        List<Integer> layouts = new ArrayList<Integer>();
        // The default layout -1 comes first, then every placed widget, so all of them are updated
        // together.
        layouts.add(-1);
        for (int appWidgetId : appWidgetIds) {
            layouts.add(appWidgetId);
        }

        WidgetDao dao = new WidgetDao(context);
        dao.open();
        if (refresh) {
            AppLayout.syncApps(dao, getInstalledApps(context), layouts);
        } else {
            // Package broadcasts carry a package: URI whose scheme-specific part is the package
            // name, e.g. package:com.example.app0 gives com.example.app0.
            String packageName = intent.getData().getSchemeSpecificPart();
            Intent main = new Intent(Intent.ACTION_MAIN);
            main.addCategory(Intent.CATEGORY_LAUNCHER);
            // Limits the query to that package's launcher activities, which gives an empty list
            // once the package is removed.
            main.setPackage(packageName);
            AppLayout.refreshIcons(dao, packageName, context.getPackageManager().queryIntentActivities(main, 0), layouts);
        }
        dao.close();
        // Draws every placed widget again; updateWidgets opens its own DAO.
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }
}

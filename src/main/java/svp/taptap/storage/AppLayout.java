package svp.taptap.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import svp.taptap.R;
import svp.taptap.TapTapWidget;

/**
 * Widget layouts live in the apps table through WidgetDao. Per-widget settings live in
 * SharedPreferences named "taptap_prefix_" plus the id. Id -1 holds the default layout.
 */
public class AppLayout {

    public enum SortOrder {
        INSTALL_TIME, ALPHABETICAL_AZ, ALPHABETICAL_ZA
    }

    /**
     * Reset apps and it's config to default state.
     */

    public static void resetAll(Context c, WidgetDao dao, List<ResolveInfo> resolveInfos) {
        // reset apps in store
        dao.replaceApps(buildApps(resolveInfos, -1), -1);

        // reset config to defaults
        initConfig(c, -1);
    }

    /**
     * Initialize's widget config with provided id
     */

    public static WidgetSettings initConfig(Context context, int appWidgetId) {
        Context c = context.getApplicationContext();

        String PREFS_NAME = "taptap_prefix_" + String.valueOf(appWidgetId);

        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, 0);
        // The file is cleared first so that setDefaultValues with readAgain true writes every XML
        // default. commit is synchronous, so the defaults are in place before they are read back.
        prefs.edit().clear().commit();

        // Getting default values
        PreferenceManager.setDefaultValues(c, PREFS_NAME, 0, R.xml.preferences, true);

        // Retrieving this widget's settings
        WidgetSettings result = new WidgetSettings();
        SharedPreferences prefs2 = c.getSharedPreferences(PREFS_NAME, 0);

        result.setWidgetId(appWidgetId);
        result.setUseZoom(prefs2.getBoolean("pref_use_zoom", true));
        // 12 matches the fallback used by the settings screen.
        result.setColumns(prefs2.getInt("pref_columns", 12));

        return result;
    }

    public static void clearPrefs(Context c, int appWidgetId) {
        String PREFS_NAME = "taptap_prefix_" + String.valueOf(appWidgetId);

        SharedPreferences prefs = c.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
        prefs.edit().clear().commit();
    }

    /**
     * Save widget's config
     */
    public static void saveConfig(Context c, int widgetId, int columns, boolean useZoom) {
        Context cx = c.getApplicationContext();
        String PREFS_NAME = "taptap_prefix_" + String.valueOf(widgetId);

        SharedPreferences preferences = cx.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("pref_columns", columns);
        editor.putBoolean("pref_use_zoom", useZoom);
        editor.commit();
    }

    /**
     * Load widget's config
     *
     * @param c        Some context
     * @param widgetId Widget ID
     * @return Widget settings, or null if none are stored
     */
    public static WidgetSettings readConfig(Context c, int widgetId) {
        String PREFS_NAME = "taptap_prefix_" + String.valueOf(widgetId);
        SharedPreferences prefs = c.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);

        WidgetSettings result = null;

        // The presence of pref_use_zoom marks a widget as configured. saveConfig always writes it,
        // and null is returned otherwise.
        if (prefs.contains("pref_use_zoom")) {
            result = new WidgetSettings();
            result.setWidgetId(widgetId);
            result.setUseZoom(prefs.getBoolean("pref_use_zoom", true));
            result.setColumns(prefs.getInt("pref_columns", 12));
        }

        return result;
    }

    /**
     * Reads the default layout (-1) whatever widgetId is, renumbers it 0..n-1 in position order,
     * and stores it under widgetId. Hidden entries become visible. For example, positions -1, 3, 7
     * become 0, 1, 2.
     */
    public static void normalizePositions(WidgetDao dao, int widgetId) {
        List<AppEntry> all = dao.loadAppsForWidget(-1);
        Collections.sort(all);
        for (int i = 0; i < all.size(); i++) {
            all.get(i).setPosition(i);
        }

        dao.replaceApps(all, widgetId);
    }

    /**
     * Modifies array of position according to sort order provided
     *
     * @param c
     *            Some context
     * @param dao
     * @param widgetId
     *            Widget ID
     * @param newOrder
     *            Order to apply to installed apps
     */

    public static void applySortOrder(Context c, WidgetDao dao, int widgetId, SortOrder newOrder) {

        // Keep this array as widget's current layout - from real db
        List<AppEntry> widgetLayout;

        // create this array from current apps
        List<AppEntry> clearPositions;

        // keep info about installed apps, only are interesting
        List<ResolveInfo> installed;

        c = c.getApplicationContext();
        // Load current layout for widget and filtered list of installed apps
        widgetLayout = dao.loadAppsForWidget(widgetId);
        installed = TapTapWidget.getInstalledApps(c);

        switch (newOrder) {
            case INSTALL_TIME:
                installed = TapTapWidget.sortByInstallTime(installed, c);
                break;

            case ALPHABETICAL_AZ:
                Collections.sort(installed, new ResolveInfo.DisplayNameComparator(c.getPackageManager()));
                break;

            case ALPHABETICAL_ZA:
                Collections.sort(installed, new ResolveInfo.DisplayNameComparator(c.getPackageManager()));
                // Z-A is A-Z reversed.
                Collections.reverse(installed);
                break;
        }

        // create clear apps array
        clearPositions = buildApps(installed, widgetId);

        // Sort all current apps by key for quick binary search
        Collections.sort(widgetLayout, AppEntry.BY_NAME);

        // New positions count from beginning
        int counter = 0;
        for (int i = 0; i < clearPositions.size(); i++) {
            // Valid only because widgetLayout was sorted BY_NAME just above.
            int keyIndex = Collections.binarySearch(widgetLayout, clearPositions.get(i),
                    AppEntry.BY_NAME);

            // New and visible apps share one counter, so visible apps are packed from 0 in the new
            // order and hidden ones keep their negative position. For example, installed A, B, C
            // with B hidden gives A=0, B=-1, C=1. Apps no longer installed are not in
            // clearPositions and drop out.
            if (keyIndex < 0) { // app not found in current widget layout, may
                // be it's brand new
                // just set sequency counter
                clearPositions.get(i).setPosition(counter++);
            } else { // app found already

                // if current position is <0 than it's hidden, just keep this
                // position
                if (widgetLayout.get(keyIndex).getPosition() < 0) {
                    clearPositions.get(i).setPosition(widgetLayout.get(keyIndex).getPosition());
                } else {
                    // position is >=0 so it's visible, just set to current first
                    // position and increase counter
                    clearPositions.get(i).setPosition(counter++);
                }

            }
        }

        // We need to update current apps with new layout
        dao.replaceApps(clearPositions, widgetId);
    }

    /**
     * Swaps to apps in widget layout
     *
     * @param c        Some context
     * @param dao
     * @param widgetId Widget ID
     * @param app1     App to be swapped with
     * @param pos1     App-to-replace old position
     * @param app2     App to get old position
     * @param pos2     App-to-be-swapped old position
     * @return True if swap was OK, otherwise false
     */

    public static boolean swapApps(Context c, WidgetDao dao, int widgetId, AppEntry app1,
                                   int pos1, AppEntry app2, int pos2) {

        c = c.getApplicationContext();

        List<AppEntry> layout = dao.loadAppsForWidget(widgetId);

        // sorting apps by position so we can do binary search
        Collections.sort(layout, AppEntry.BY_POSITION);

        AppEntry key1 = new AppEntry();
        key1.setPosition(pos1);

        AppEntry key2 = new AppEntry();
        key2.setPosition(pos2);

        // Requires the BY_POSITION sort above. A negative index means that cell is empty.
        int index1 = Collections.binarySearch(layout, key1, AppEntry.BY_POSITION);
        int index2 = Collections.binarySearch(layout, key2, AppEntry.BY_POSITION);

        // Both swapped positions are empty, return true at what we finished
        if (index1 < 0 && index2 < 0) {
            return true;
        }

        if (index1 >= 0 && index2 >= 0) {

            // Both positions are occupied, swap the two apps
            if (app1 == null || app2 == null) {
                // If the caller's apps do not match what is stored at those positions, nothing is
                // written and false is returned.
                return false;
            }
            if (!app1.getKey().equals(layout.get(index1).getKey())) {
                return false;
            }
            if (!app2.getKey().equals(layout.get(index2).getKey())) {
                return false;
            }

            layout.get(index1).setPosition(pos2);
            layout.get(index2).setPosition(pos1);
        }

        // Move the occupied position to the unoccupied to swap apps
        else if (index1 >= 0) {
            if (app1 == null) {
                return false;
            }
            if (!app1.getKey().equals(layout.get(index1).getKey())) {
                return false;
            }
            layout.get(index1).setPosition(pos2);
        } else if (index2 >= 0) {
            if (app2 == null) {
                return false;
            }
            if (!app2.getKey().equals(layout.get(index2).getKey())) {
                return false;
            }

            layout.get(index2).setPosition(pos1);
        }

        dao.replaceApps(layout, widgetId);

        return true;
    }

    public static void removeWidget(Context c, WidgetDao dao, int widgetId) {
        c = c.getApplicationContext();

        dao.deleteWidgetApps(widgetId);
        clearPrefs(c, widgetId);
    }

    /**
     * For entries of packageName, an entry is kept only if its activity is still in resolveInfos,
     * and its icon is refreshed. Other entries of that package are removed. Activities in
     * resolveInfos not yet on the widget are added at the first free position. If packageName is
     * null, no entry matches and all existing entries are kept.
     */
    public static void refreshIcons(WidgetDao dao, String packageName, List<ResolveInfo> resolveInfos, List<Integer> widgets) {

        for (int i = 0; i < widgets.size(); i++) {

            List<AppEntry> newElements = new ArrayList<AppEntry>();
            List<AppEntry> oldElements = dao.loadAppsForWidget(widgets.get(i));

            for (int j = 0; j < oldElements.size(); j++) {
                boolean shouldRemoveApp = false;

                // check if app package is same as package to refresh icons
                if (oldElements.get(j).getPackageName().equals(packageName)) {

                    // stays false if the activity is no longer in the package
                    boolean newInLauncher = false;

                    // check if the package still has this activity
                    if (packageName != null) {
                        // check if package already have icon
                        for (int k = 0; k < resolveInfos.size(); k++) {
                            if (oldElements.get(j).getActivityName()
                                    .equals(resolveInfos.get(k).activityInfo.name)) {
                                oldElements.get(j).setIconResource(
                                        resolveInfos.get(k).activityInfo.getIconResource());

                                // activity still exists
                                newInLauncher = true;
                            }
                        }
                    }

                    if (newInLauncher) {
                        // Just update this app, don't remove it
                        newElements.add(oldElements.get(j));
                    }
                } else { // if it's not, just add
                    newElements.add(oldElements.get(j));
                }
            }

            if (resolveInfos != null) {
                // Add activities that are not yet on the widget
                for (int k = 0; k < resolveInfos.size(); k++) {
                    boolean exists = false;
                    for (int l = 0; l < oldElements.size(); l++) {
                        // Checks against oldElements, so an activity removed above is never
                        // re-added.
                        if (resolveInfos.get(k).activityInfo.name.equals(oldElements.get(l)
                                .getActivityName())
                                && resolveInfos.get(k).activityInfo.applicationInfo.packageName
                                .equals(oldElements.get(l).getPackageName())) {
                            exists = true;
                        }

                    }

                    if (!exists) {
                        // firstFreePosition sorts newElements in place on every call.
                        int position = firstFreePosition(newElements);

                        AppEntry newElement = new AppEntry();
                        newElement.setRowId(-1);
                        newElement.setActivityName(resolveInfos.get(k).activityInfo.name);
                        newElement
                                .setPackageName(resolveInfos.get(k).activityInfo.applicationInfo.packageName);
                        newElement.setIconResource(resolveInfos.get(k).activityInfo.getIconResource());
                        newElement.setWidgetId(widgets.get(i));
                        newElement.setPosition(position);

                        newElements.add(newElement);
                    }
                }
            }

            dao.replaceApps(newElements, widgets.get(i));
        }
    }

    /**
     * Syncs installed apps with widget - add new entries to widget layout at
     * first positions where it's free
     */

    public static void syncApps(WidgetDao dao, List<ResolveInfo> resolveInfos, List<Integer> widgetIds) {
        List<AppEntry> sourceApps = buildApps(resolveInfos, -1);

        // sort installed apps by natural key so we can have quick
        // binary search
        Collections.sort(sourceApps, AppEntry.BY_NAME);

        // iterate widgets one by one first
        for (int j = 0; j < widgetIds.size(); j++) {
            // load widget layout from db and sroting it for binary search
            List<AppEntry> widgetLayout = dao.loadAppsForWidget(widgetIds.get(j));
            Collections.sort(widgetLayout, AppEntry.BY_NAME);

            List<AppEntry> updatedWidgetLayout = new ArrayList<AppEntry>();

            // here is how it works: we iterate both sorted arrays by one
            // element and compare keys. Regarding to compare result
            // we move one or both counters forward

            // first keep only widget apps that are still installed
            int counter1 = 0;
            int counter2 = 0;

            // First pass: keeps only widget entries whose app is still installed, and refreshes
            // their icon.
            while (counter1 < widgetLayout.size() && counter2 < sourceApps.size()) {

                String element1key = widgetLayout.get(counter1).getKey();
                String element2key = sourceApps.get(counter2).getKey();

                int compRes = element1key.compareTo(element2key);
                if (compRes == 0) {
                    // reset icon resource to show with current icon resource
                    // because theme may have changed
                    widgetLayout.get(counter1).setIconResource(sourceApps.get(counter2).getIconResource());

                    updatedWidgetLayout.add(widgetLayout.get(counter1));

                    // those elements are the same, should get them forward
                    counter1++;
                    counter2++;
                } else if (compRes > 0) {
                    counter2++;
                } else {
                    counter1++;
                }
            }

            // now iterate both arrays again and add installed apps
            // that are not in the widget array
            counter1 = 0;
            counter2 = 0;
            // Second pass: installed apps missing from the widget get the lowest free position at
            // the time they are added.
            while (counter2 < sourceApps.size()) {
                String element2key = sourceApps.get(counter2).getKey();

                // past the widget's last entry, every installed app left is missing from it
                int compRes = counter1 < widgetLayout.size()
                        ? widgetLayout.get(counter1).getKey().compareTo(element2key) : 1;
                if (compRes == 0) {
                    // those elements are the same, should get them forward
                    counter1++;
                    counter2++;
                    continue;
                }

                if (compRes > 0) {
                    // element2 is missing on the widget - add it
                    // at the first free position
                    int firstPosition = firstFreePosition(updatedWidgetLayout);
                    sourceApps.get(counter2).setPosition(firstPosition);

                    updatedWidgetLayout.add(sourceApps.get(counter2));

                    counter2++;
                    continue;
                }

                // element1Key is less than element2key
                // move element 1 forward
                counter1++;
            }

            // replace all at once
            dao.replaceApps(updatedWidgetLayout, widgetIds.get(j));
        }
    }

    /**
     * Build apps from resolve info
     */

    public static List<AppEntry> buildApps(List<ResolveInfo> resolveInfos, int widgetId) {
        List<AppEntry> result = new ArrayList<AppEntry>();
        for (int i = 0; i < resolveInfos.size(); i++) {
            AppEntry app = new AppEntry();
            app.setPackageName(resolveInfos.get(i).activityInfo.applicationInfo.packageName);
            app.setActivityName(resolveInfos.get(i).activityInfo.name);
            app.setWidgetId(widgetId);
            app.setPosition(i);
            app.setIconResource(resolveInfos.get(i).activityInfo.getIconResource());
            result.add(app);
        }

        return result;
    }

    /**
     * Sorts the list in place by position, skips hidden (negative) entries, and returns the first
     * gap in the run 0, 1, 2... For example, -1, 0, 1, 3 gives 2. An empty list gives 0.
     */
    private static int firstFreePosition(List<AppEntry> updatedWidgetLayout) {

        int counter = 0;
        Collections.sort(updatedWidgetLayout);

        // first check if we should move counter if there are hidden icons in
        // front
        int i = 0;
        while (i < updatedWidgetLayout.size() && updatedWidgetLayout.get(i).getPosition() < 0) {
            i++;
        }

        while (i < updatedWidgetLayout.size() && updatedWidgetLayout.get(i).getPosition() == counter) {
            i++;
            counter++;
        }

        return counter;
    }
}

/*
 * Supplies the rows of an app-widget list. On each data-set change it reads that widget's
 * preferences and stored app entries, builds one RemoteViews row per page with up to 30 icon
 * cells, and swaps the finished list in through setViews. The host then reads getCount and
 * getViewAt, which serve the last built list and fall back to a shared placeholder row for indexes
 * outside it. Each cell gets a fill-in intent carrying its grid position and widget id. The intent
 * targets ZoomActivity, SettingsActivity or the stored app, depending on the zoom preference and
 * whether the cell holds an app.
 */
package svp.taptap;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import svp.taptap.storage.AppEntry;
import svp.taptap.storage.WidgetDao;

class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Row count reported to the host; written together with views in setViews.
     */
    int count = 0;
    ArrayList<RemoteViews> views = new ArrayList<RemoteViews>();
    /**
     * Placeholder row, created lazily and shared by getViewAt and getLoadingView.
     */
    RemoteViews loadingView = null;
    private Context context = null;
    private int appWidgetId;

    public WidgetViewsFactory(Context ctxt, Intent intent) {
        context = ctxt;
        // Falls back to INVALID_APPWIDGET_ID when the launching intent carries no widget id; that
        // value then keys the preference file and the database query.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * Replaces the list contents in place and sets the count in one synchronized step; the
     * caller's list elements are copied in, so later changes to that list do not reach this
     * factory.
     */
    private synchronized void setViews(ArrayList<RemoteViews> views, int count) {
        if (this.views != null) {
            this.views.clear();
        }
        this.views.addAll(views);
        this.count = count;
    }

    @Override
    public void onCreate() {
        Log.w("TTW", "RemoteViewsFactory CREATE");
    }

    @Override
    public void onDataSetChanged() {
        // Shared fill-in intent with no data, used for empty cells when zoom is off.
        final Intent fillInIntent = new Intent();
        List<AppEntry> appsList = null;

        Log.w("TTW", "OnDataSetChanged");
        // Preferences are per widget: widget 7, for example, reads the file taptap_prefix_7. The
        // defaults are 12 columns and zoom on.
        final SharedPreferences prefs = context.getSharedPreferences(
                "taptap_prefix_" + String.valueOf(appWidgetId),
                Context.MODE_PRIVATE);

        final int columns = prefs.getInt("pref_columns", 12);
        final boolean useZoom = prefs.getBoolean("pref_use_zoom", true);

        int pageCount = 0;
        final WidgetDao dao = new WidgetDao(context);
        if (dao != null) {
            dao.open();
            appsList = dao.loadAppsForWidget(appWidgetId);
            dao.close();
            if (appsList != null) {
                Collections.sort(appsList, AppEntry.BY_POSITION);
                // Starts at 0, so an empty list still yields XorCodec.pageCount(0, columns) rows;
                // null entries are skipped.
                int maxPosition = 0;
                for (int i = 0; i < appsList.size(); i++) {
                    if (appsList.get(i) != null) {
                        if (appsList.get(i).getPosition() > maxPosition) {
                            maxPosition = appsList.get(i).getPosition();
                        }
                    }
                }
                // This page count is the number of list rows built below and the value getCount
                // reports.
                pageCount = XorCodec.pageCount(maxPosition, columns);
            }
        }

        final ArrayList<RemoteViews> allRemoteViews = new ArrayList<RemoteViews>();
        // Each iteration builds one list row. Cell positions are row-major: with 12 columns, row 2
        // cell 3 is position 27.
        for (int rows = 0; rows < pageCount; rows++) {
            final RemoteViews rv = new RemoteViews(context.getPackageName(),
                    R.layout.taptap_listview_row);
            // The row layout has 30 cell slots (TapTapWidgetService.cellIds). Cells at or past the
            // column count are hidden, and no more than 30 are ever shown.
            for (int cells = 0; cells < 30; cells++) {
                if (cells >= columns) {
                    rv.setViewVisibility(TapTapWidgetService.cellIds[cells], View.GONE);
                } else {
                    rv.setViewVisibility(TapTapWidgetService.cellIds[cells], View.VISIBLE);
                    final int position = rows * columns + cells;

                    final Intent fillInIntentLocal = new Intent(Intent.ACTION_MAIN);
                    fillInIntentLocal.addCategory(Intent.CATEGORY_LAUNCHER);
                    fillInIntentLocal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    fillInIntentLocal.putExtra("svp.taptap.cellposition", position);
                    fillInIntentLocal.putExtra("svp.taptap.appWidgetId", appWidgetId);

                    // The action is the widget id followed by the position, so widget 5 position
                    // 27 gives "527"; this varies the action string from cell to cell.
                    fillInIntentLocal.setAction(String.valueOf(appWidgetId) + String.valueOf(position));

                    // With zoom on, every cell opens ZoomActivity, which uses the position extra
                    // to build its popup. With zoom off the class is SettingsActivity, unless a
                    // stored app found below replaces the component.
                    if (useZoom) {
                        fillInIntentLocal.setClassName("svp.taptap", "svp.taptap.ZoomActivity");
                    } else {
                        fillInIntentLocal.setClassName("svp.taptap", "svp.taptap.SettingsActivity");
                    }

                    boolean cellPopulated = false;
                    if (appsList != null) {
                        final AppEntry appEntryLocal = new AppEntry();
                        appEntryLocal.setPosition(position);
                        // The binary search relies on the BY_POSITION sort above; the probe entry
                        // carries only a position.
                        int index = Collections.binarySearch(appsList, appEntryLocal, AppEntry.BY_POSITION);
                        if (index >= 0) {
                            final AppEntry foundEntry = appsList.get(index);
                            if (foundEntry != null) {
                                if (!useZoom) {
                                    // With zoom off, a tap on a populated cell launches the stored
                                    // activity directly.
                                    fillInIntentLocal.setComponent(new ComponentName(foundEntry.getPackageName(), foundEntry.getActivityName()));
                                }
                                final String imageUri = "android.resource://" + foundEntry.getPackageName() + "/" + foundEntry.getIconResource();
                                rv.setImageViewUri(TapTapWidgetService.cellIds[cells], Uri.parse(imageUri));
                                // Set the click intent for this cell
                                rv.setOnClickFillInIntent(TapTapWidgetService.cellIds[cells], fillInIntentLocal);
                                cellPopulated = true;
                            }
                        }
                    }
                    // Empty cells have their image cleared. With zoom on they still open
                    // ZoomActivity at that position; otherwise they get the shared intent that
                    // carries no data.
                    if (!cellPopulated) {
                        rv.setImageViewUri(
                                TapTapWidgetService.cellIds[cells], Uri.EMPTY);
                        if (useZoom) {
                            rv.setOnClickFillInIntent(
                                    TapTapWidgetService.cellIds[cells],
                                    fillInIntentLocal);
                        } else {
                            rv.setOnClickFillInIntent(
                                    TapTapWidgetService.cellIds[cells],
                                    fillInIntent);
                        }
                    }
                }
            }

            allRemoteViews.add(rv);
        }
        setViews(allRemoteViews, pageCount);
    }

    @Override
    public void onDestroy() {
        Log.w("TTW", "RemoteViewsFactory DESTROY");
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Indexes at or past the built list size return the placeholder row, which covers any row
        // the last build did not produce.
        if (views != null) {
            if (views.size() > position) {
                return views.get(position);
            } else {
                if (loadingView == null) {
                    loadingView = new RemoteViews(context.getPackageName(),
                            R.layout.taptap_listview_row);
                }
                return loadingView;
            }
        } else {
            if (loadingView == null) {
                loadingView = new RemoteViews(context.getPackageName(), R.layout.taptap_listview_row);
            }
            return loadingView;
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        if (loadingView == null) {
            loadingView = new RemoteViews(context.getPackageName(), R.layout.taptap_listview_row);
        }
        return loadingView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}

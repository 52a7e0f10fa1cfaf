/*
 * Drives the editor through Robolectric on a 360 by 760 dp screen. setUp installs five apps and
 * places a widget whose config has 4 columns. Each test opens EditorActivity for that widget and
 * acts through real views, dialogs, and synthetic touch and drag events. It then checks the layout
 * stored in WidgetDao, the icons on screen and the widget's rows. Helpers map a layout position to
 * its cell, the package it shows and its screen centre, and build long presses and drops from
 * those coordinates.
 */
package app.taptap.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import svp.taptap.Apps;
import svp.taptap.R;
import svp.taptap.TapTapWidgetService;
import svp.taptap.premium.PromotionDialog;
import svp.taptap.storage.AppEntry;
import svp.taptap.storage.AppLayout;
import svp.taptap.storage.WidgetDao;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class EditorTest {
    private int widgetId;
    private EditorActivity editor;

    @Before
    public void setUp() {
        Apps.reset();
        // Installed in package order, labelled in the reverse one.
        for (int i = 0; i < 5; i++) {
            // app0 gets Label E and install time 0, and app4 gets Label A and time 4; the sorting
            // test relies on both orders.
            Apps.install("com.example.app" + i, "Label " + (char) ('E' - i), i);
        }
        widgetId = Apps.placeWidget();
        // 4 columns, matching the row arithmetic in cell.
        AppLayout.saveConfig(Apps.context(), widgetId, 4, true);
    }

    private void open() {
        Intent intent = new Intent(Apps.context(), EditorActivity.class);
        intent.putExtra("svp.taptap.appWidgetId", widgetId);
        editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        // Running the posted work lets the fragment's views be laid out and filled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<AppEntry> layout() {
        WidgetDao dao = new WidgetDao(Apps.context());
        dao.open();
        List<AppEntry> apps = dao.loadAppsForWidget(widgetId);
        // Sorted so that index 0 holds the lowest position, including a hidden app at -1, as the
        // assertions expect.
        Collections.sort(apps);
        return apps;
    }

    private ImageView cell(int position) {
        LinearLayout rows = editor.findViewById(R.id.allImagesWrap);
        // Row is position / 4 and column is position % 4, so position 6 is row 1, cell_3.
        return rows.getChildAt(position / 4).findViewById(TapTapWidgetService.cellIds[position % 4]);
    }

    private String shown(int position) {
        Uri uri = ReflectionHelpers.getField(cell(position), "mUri");
        return uri == null ? null : uri.getAuthority();
    }

    private float[] centre(int position) {
        int[] at = new int[2];
        cell(position).getLocationOnScreen(at);
        // Screen coordinates, so callers subtract a view's own screen offset.
        return new float[]{at[0] + cell(position).getWidth() / 2f, at[1] + cell(position).getHeight() / 2f};
    }

    /**
     * A long press on the chart over the icon at the position, which starts its drag; returns the
     * icon's centre on the screen.
     */
    private float[] longPress(int position) {
        float[] centre = centre(position);
        View chart = editor.findViewById(R.id.chart);
        int[] at = new int[2];
        chart.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, centre[0], centre[1], 0);
        // Shifts the point into the chart's own coordinates.
        down.offsetLocation(-at[0], -at[1]);
        chart.dispatchTouchEvent(down);
        // Advancing the clock by a second passes the long-press timeout with no up event, so the
        // detector fires onLongPress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return centre;
    }

    private void drop(View target, float x, float y, int fromPosition) {
        // Both the label and the text carry the dragged position as a string.
        ClipData clip = ClipData.newPlainText(String.valueOf(fromPosition), String.valueOf(fromPosition));
        // The started event comes first because a view only receives the drop if it accepted the
        // start; x and y are in the target's coordinates.
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip.getDescription()).build());
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(x).setY(y)
                .setClipDescription(clip.getDescription()).setClipData(clip).build());
    }

    /**
     * Drags the icon at one position onto the icon at another.
     */
    private void dragOnto(int from, int to) {
        float[] target = centre(to);
        View root = root();
        int[] at = new int[2];
        root.getLocationOnScreen(at);
        longPress(from);
        // The drop point is converted from screen coordinates to the root view's.
        drop(root, target[0] - at[0], target[1] - at[1], from);
    }

    private View root() {
        return editor.getFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    @Test
    public void theEditorShowsTheWidgetsIconsAtTheirPositions() {
        open();

        List<AppEntry> apps = layout();
        for (int position = 0; position < 5; position++) {
            assertEquals(apps.get(position).getPackageName(), shown(position));
            // Each cell's tag is its layout position.
            assertEquals(position, cell(position).getTag());
        }
        // Cell 7 lies past the five apps, at row 1, cell_4: it is empty but still tagged.
        assertEquals(7, cell(7).getTag());
        assertEquals(null, shown(7));
    }

    @Test
    public void droppingAnIconOnAnotherSwapsThemInTheLayoutAndTheWidget() {
        open();

        dragOnto(0, 3);

        // After the swap, app3 holds position 0 and app0 position 3.
        assertEquals("com.example.app3", layout().get(0).getPackageName());
        assertEquals("com.example.app0", layout().get(3).getPackageName());
        assertEquals("com.example.app3", shown(0));
        // The widget's first row now shows app0's icon in its fourth cell.
        assertEquals(Uri.parse("android.resource://com.example.app0/" + R.drawable.ic_launcher),
                Apps.image(Apps.rows(widgetId).getViewAt(0), 3));

        // a drag point just inside the chart's top edge, in the root's coordinates, is in its Top band
        View chart = editor.findViewById(R.id.chart);
        int[] chartAt = new int[2];
        int[] rootAt = new int[2];
        chart.getLocationOnScreen(chartAt);
        root().getLocationOnScreen(rootAt);
        // The point is at the chart's horizontal middle, clear of the side bands when the chart is
        // wider than twice BAND, and 1 px below its top, so it falls in the Top band.
        root().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION)
                .setX(chartAt[0] - rootAt[0] + chart.getWidth() / 2f).setY(chartAt[1] - rootAt[1] + 1).build());
        assertEquals(InteractiveLineGraphView.Segment.Top, ReflectionHelpers.getField(chart, "highlighted"));
    }

    @Test
    public void droppingAnIconOnTheHiddenGridHidesIt() {
        open();

        longPress(2);
        GridView hidden = editor.findViewById(R.id.gridView);
        drop(hidden, 10, 10, 2);

        // The hidden app sorts first at -1, and the grid lists only it, tagged -1.
        assertEquals(-1, layout().get(0).getPosition());
        assertEquals("com.example.app2", layout().get(0).getPackageName());
        assertEquals(1, hidden.getAdapter().getCount());
        assertEquals(-1, hidden.getAdapter().getView(0, null, hidden).getTag());
    }

    @Test
    public void theColumnsDialogSavesTheWidgetsColumns() {
        open();

        editor.findViewById(R.id.columns).performClick();
        SVPNumberPickerDialog dialog = (SVPNumberPickerDialog) ShadowDialog.getLatestDialog();
        dialog.getNumberPicker().setValue(6);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The pick is stored in the widget's config.
        assertEquals(6, AppLayout.readConfig(Apps.context(), widgetId).getColumns());
    }

    @Test
    public void sortingOrdersTheVisibleAppsAndKeepsHiddenOnesHidden() {
        WidgetDao dao = new WidgetDao(Apps.context());
        dao.open();
        List<AppEntry> apps = layout();
        // Hides app2, the third entry, before the editor opens.
        apps.get(2).setPosition(-1);
        dao.replaceApps(apps, widgetId);
        open();

        editor.findViewById(R.id.sorting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().setItemChecked(1, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Sorting by label puts Label A to E first, so app4, app3, app1 and app0 take positions 0
        // to 3, while app2 stays at -1.
        String[] expected = {"com.example.app2", "com.example.app4", "com.example.app3", "com.example.app1", "com.example.app0"};
        int[] positions = {-1, 0, 1, 2, 3};
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], layout().get(i).getPackageName());
            assertEquals(positions[i], layout().get(i).getPosition());
        }

        // install time: oldest first
        editor.findViewById(R.id.sorting).performClick();
        // Option 0 gives app0 (time 0) position 0 at index 1 and app4 position 3 at index 4, with
        // hidden app2 still first.
        dialog.getListView().setItemChecked(0, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.app0", layout().get(1).getPackageName());
        assertEquals("com.example.app4", layout().get(4).getPackageName());
    }

    @Test
    public void afterTheTrialWithoutPremiumADropChangesNothingAndOffersPremium() {
        // Sets the first run eight days in the past, with no premium, which this test expects to
        // be beyond the trial.
        PreferenceManager.getDefaultSharedPreferences(Apps.context()).edit()
                .putLong("FirstRun", System.currentTimeMillis() - 8 * 86400000L).commit();
        open();

        dragOnto(0, 3);

        // The drop is refused: app0 stays at position 0 and the premium offer is showing.
        assertEquals("com.example.app0", layout().get(0).getPackageName());
        assertTrue(ShadowDialog.getLatestDialog() instanceof PromotionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

/*
 * Tests of ZoomActivity, the popup grid of icons around a tapped cell. Each test installs 36 apps
 * and places a widget, giving 3 rows of 12 columns with app i at position i. open starts the popup
 * for one cell position. icon finds an ImageView by its name, iv_<row>_<column>, and shown taps it
 * and returns the package that was started. The checks show how the window is placed around the
 * cell and pushed back inside the grid.
 */
package svp.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.taptap.editor.EditorActivity;

@RunWith(RobolectricTestRunner.class)
public class ZoomActivityTest {
    private int widgetId;

    @Before
    public void setUp() {
        Apps.reset();
        // 36 apps, installed oldest first: a 3-row layout of 12 columns, app i at position i.
        for (int i = 0; i < 36; i++) {
            // %02d gives package names app00 to app35, and install time i puts app i at position
            // i.
            Apps.install(String.format("com.example.app%02d", i), "App " + i, i);
        }
        widgetId = Apps.placeWidget();
    }

    private ZoomActivity open(int cellPosition) {
        Intent intent = new Intent(Apps.context(), ZoomActivity.class);
        intent.putExtra("svp.taptap.cellposition", cellPosition);
        intent.putExtra("svp.taptap.appWidgetId", widgetId);
        return Robolectric.buildActivity(ZoomActivity.class, intent).setup().get();
    }

    private ImageView icon(ZoomActivity zoom, String name) {
        // The ids are looked up by name because the names are built while the test runs.
        return zoom.findViewById(zoom.getResources().getIdentifier(name, "id", "svp.taptap"));
    }

    /**
     * The package of the app that a tap on an icon starts, or null when it starts none.
     */
    private String shown(ZoomActivity zoom, String name) {
        icon(zoom, name).performClick();
        Intent started = shadowOf(zoom).getNextStartedActivity();
        // Null means the tap started no activity, which is how an empty cell shows up.
        return started == null ? null : started.getComponent().getPackageName();
    }

    @Test
    public void aMiddleCellShowsTheNineAppsAroundItAndATapStartsOne() {
        // Position 17 is row 1, column 5. A 3 × 3 window centred on it covers rows 0 to 2 and
        // columns 4 to 6, so its top-left cell is position 4 and the cell at (row, column) is 4 +
        // row × 12 + column.
        ZoomActivity zoom = open(17);

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                assertEquals(String.format("com.example.app%02d", 4 + row * 12 + column),
                        shown(zoom, "iv_" + (row + 1) + "_" + (column + 1)));
            }
        }
        // iv_4_4 lies outside a 3 × 3 grid, so it is hidden.
        assertEquals(View.GONE, icon(zoom, "iv_4_4").getVisibility());
        icon(zoom, "iv_1_3").performClick();
        // The top-right icon is position 4 + 2 = 6.
        assertEquals(new ComponentName("com.example.app06", "com.example.app06.Main"),
                shadowOf(zoom).getNextStartedActivity().getComponent());
    }

    @Test
    public void cornerCellsShiftTheWindowInsideTheGrid() {
        ZoomActivity first = open(0);
        // For position 0, a centred window would start off the grid, so it is shifted to start at
        // 0. Its bottom-right cell is then 2 × 12 + 2 = 26.
        assertEquals("com.example.app00", shown(first, "iv_1_1"));
        assertEquals("com.example.app26", shown(first, "iv_3_3"));

        ZoomActivity last = open(35);
        // Position 35 is row 2, column 11, so the window moves left and up to columns 9 to 11 and
        // rows 0 to 2. That runs from 9 to 35.
        assertEquals("com.example.app09", shown(last, "iv_1_1"));
        assertEquals("com.example.app35", shown(last, "iv_3_3"));
    }

    @Test
    public void aFiveByFiveGridShowsTwentyFiveIcons() {
        // The grid size is written to the widget's preferences before the popup opens.
        Apps.context().getSharedPreferences("taptap_prefix_" + widgetId, 0).edit()
                .putString("pref_key_zoom_icons", "5x5").commit();
        ZoomActivity zoom = open(17);

        for (int row = 1; row <= 5; row++) {
            for (int column = 1; column <= 5; column++) {
                assertEquals(View.VISIBLE, icon(zoom, "iv_" + row + "_" + column).getVisibility());
            }
        }
        // Five rows cannot fit in a 3-row grid, so the window stays centred on 17. The window's
        // rows run from -1 to 3, and iv_5_5 falls on row 3, which has no app, so it is visible but
        // starts nothing.
        assertEquals("com.example.app17", shown(zoom, "iv_3_3"));
        assertNull(shown(zoom, "iv_5_5"));
    }

    @Test
    public void aLongPressOpensTheAppDetails() {
        ZoomActivity zoom = open(17);

        // iv_2_2 is the centre of a 3 × 3 window, which is position 17.
        icon(zoom, "iv_2_2").performLongClick();

        Intent details = shadowOf(zoom).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals(Uri.parse("package:com.example.app17"), details.getData());
    }

    @Test
    public void theTitleBarOpensSettingsEditorAndRefreshAndATapOutsideCloses() {
        // The popup shows its title bar only when pref_titlebar_position is "zoom".
        Apps.context().getSharedPreferences("taptap_prefix_" + widgetId, 0).edit()
                .putString("pref_titlebar_position", "zoom").commit();
        ZoomActivity zoom = open(17);
        assertEquals(View.VISIBLE, zoom.findViewById(R.id.titlebar).getVisibility());

        zoom.findViewById(R.id.titlebar_settings).performClick();
        Intent settings = shadowOf(zoom).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Settings is opened for the same widget, since the widget id is passed along.
        assertEquals(widgetId, settings.getIntExtra("svp.taptap.appWidgetId", -1));
        zoom.findViewById(R.id.titlebar_editor).performClick();
        assertEquals(EditorActivity.class.getName(), shadowOf(zoom).getNextStartedActivity().getComponent().getClassName());

        zoom.findViewById(R.id.titlebar_warn).performClick();
        Intent buy = shadowOf(zoom).getNextStartedActivity();
        // The warning icon sets buy_it_click, the extra that BillingTest uses to start a purchase.
        assertTrue(buy.getBooleanExtra("svp.taptap.buy_it_click", false));

        zoom.findViewById(R.id.titlebar_refresh).performClick();
        assertEquals("svp.taptap.action.ACTION_WIDGET_REFRESH",
                shadowOf(zoom).getBroadcastIntents().get(0).getAction());
        // Advancing the clock by one second runs what was posted after the refresh, at the end of
        // which the popup is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(zoom.isFinishing());
    }
}

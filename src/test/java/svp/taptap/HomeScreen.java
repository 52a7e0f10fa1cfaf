/*
 * Prints the widget's rows for a person to read and asserts nothing. Three apps get install times
 * 1 to 3, then the widget is placed and its factory is bound through Apps.rows. The test walks
 * every row and every cell in TapTapWidgetService.cellIds.
 */
package svp.taptap;

import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, as a home screen would: three launcher apps installed, one widget
 * placed, its rows printed. Left out of the normal test run; README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    @Test
    public void showTheWidget() {
        Apps.install("com.example.mail", "Mail", 1);
        Apps.install("com.example.camera", "Camera", 2);
        Apps.install("com.example.clock", "Clock", 3);
        int appWidgetId = Apps.placeWidget();

        RemoteViewsService.RemoteViewsFactory factory = Apps.rows(appWidgetId);
        System.out.println("Widget " + appWidgetId + ": " + factory.getCount() + " row(s)");
        for (int row = 0; row < factory.getCount(); row++) {
            RemoteViews views = factory.getViewAt(row);
            for (int cell = 0; cell < TapTapWidgetService.cellIds.length; cell++) {
                Uri image = Apps.image(views, cell);
                // Cells with no app carry Uri.EMPTY rather than null, as WidgetTest shows, so both
                // cases are skipped.
                if (image != null && !Uri.EMPTY.equals(image)) {
                    Intent tap = Apps.fillIn(views, cell);
                    // The image's authority is the app's package, because icons are
                    // android.resource URIs of the form package/iconResource. A missing cell
                    // position prints as -1.
                    System.out.println("row " + row + ", cell " + cell + ": " + image.getAuthority()
                            + " (icon " + image + "); a tap opens " + tap.getComponent().flattenToShortString()
                            + " at cell position " + tap.getIntExtra("svp.taptap.cellposition", -1));
                }
            }
        }
    }
}

/*
 * Binds each widget's list to a WidgetViewsFactory. The system calls onGetViewFactory with the
 * intent built in TapTapWidget.buildViews, which holds the widget id. cellIds maps a column index,
 * 0 to 29, to the matching cell view of a row.
 */
package svp.taptap;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Serves each widget's rows, built by WidgetViewsFactory for the widget id in the intent.
 */
public class TapTapWidgetService extends RemoteViewsService {

    /**
     * The 30 cell views of taptap_listview_row, in column order.
     */
    public static final int[] cellIds = {
            R.id.cell_1, R.id.cell_2, R.id.cell_3, R.id.cell_4, R.id.cell_5, R.id.cell_6,
            R.id.cell_7, R.id.cell_8, R.id.cell_9, R.id.cell_10, R.id.cell_11, R.id.cell_12,
            R.id.cell_13, R.id.cell_14, R.id.cell_15, R.id.cell_16, R.id.cell_17, R.id.cell_18,
            R.id.cell_19, R.id.cell_20, R.id.cell_21, R.id.cell_22, R.id.cell_23, R.id.cell_24,
            R.id.cell_25, R.id.cell_26, R.id.cell_27, R.id.cell_28, R.id.cell_29, R.id.cell_30
    };

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Factories are kept per distinct intent, so the unique data set in buildViews gives each
        // widget a factory of its own.
        return new WidgetViewsFactory(getApplicationContext(), intent);
    }
}

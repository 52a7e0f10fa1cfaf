/*
 * Offers premium in an AlertDialog. The positive button calls the hosting activity's buyItem. The
 * negative button cancels the dialog rather than just dismissing it, so any OnCancelListener the
 * owner set runs.
 */
package svp.taptap.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import svp.taptap.R;
import svp.taptap.billing.BillingActivity;

/**
 * The premium offer: buy, or cancel, which lets the owner's cancel listener run.
 */
public class PromotionDialog extends AlertDialog {

    public PromotionDialog(final Activity activity) {
        super(activity);
        setTitle(R.string.promotion_title);
        setMessage(activity.getString(R.string.promotion_message));
        // The activity must be a BillingActivity, or the cast inside throws when Buy is tapped.
        setButton(BUTTON_POSITIVE, activity.getString(R.string.promotion_buy), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((BillingActivity) activity).buyItem();
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
    }
}

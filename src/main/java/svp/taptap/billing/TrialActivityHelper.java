/*
 * Tracks whether the app is premium, either through LicenseChecker or through a saved flag that
 * inventory results refresh, and shows a reminder dialog once the trial window has passed. Trial
 * start, last reminder time and the flag live in default SharedPreferences. onStartHelper loads
 * them, and savePreferences writes them on destroy, after each reminder, and after each inventory
 * result where inventory.b holds. onRestore must run first, since it attaches the purchase and
 * inventory listeners and sets billingClient. Purchases start in buyItem, and their outcome comes
 * back through PurchaseListener, which reads the inventory again and lets InventoryListener update
 * the flag, the widgets and the widget list.
 */
package svp.taptap.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import org.a.a.a.aa;
import org.a.a.a.ai;
import org.a.a.a.g;
import org.a.a.a.m;
import org.a.a.a.t;

import svp.taptap.MyApplication;
import svp.taptap.R;
import svp.taptap.TapTapWidget;
import svp.taptap.premium.LicenseChecker;
import svp.taptap.premium.PromotionDialog;

public class TrialActivityHelper extends ActivityHelper {

    /**
     * Milliseconds in one day, used as the divisor in getDaysRemaining.
     */
    private final long dayMillis = 86400000L;
    /**
     * Minimum gap between trial-expired reminders.
     */
    private final long reminderIntervalMillis = 259200028L;
    private final long trialPeriodMillis = 604800047L;

    /**
     * Both times default to construction time, and loadPreferences keeps them as fallbacks when
     * nothing is stored yet, so a first run starts the trial and the reminder gap now.
     */
    long firstRunTime = System.currentTimeMillis();
    long lastReminderTime = System.currentTimeMillis();
    /**
     * Saved as IsPremium and set from inventory results; either this flag or a valid
     * LicenseChecker license makes the user premium.
     */
    boolean isPremiumFlag = false;

    private AlertDialog trialExpiredDialog = null;
    private AlertDialog alertDialog = null;
    public final String TAG = "TTW";

    PromotionDialog promotionDialog = null;
    /**
     * Null until onRestore runs; PurchaseListener reads the inventory through it.
     */
    protected t billingClient;


    public TrialActivityHelper(Activity activity){
        super(activity);
    }

    /**
     * Must run before any purchase, since it attaches the inventory and purchase listeners and
     * sets billingClient after the base call.
     */
    @Override
    public void onRestore(Bundle savedInstanceState){
        super.onRestore(savedInstanceState);
        billingClient = billing.f();
        billingClient.a(new InventoryListener());
        billing.a(new PurchaseListener());
    }


    @Override
    public void onStartHelper(){
        super.onStartHelper();
        loadPreferences();
        Intent intent = getActivity().getIntent();
        // When the activity was opened with the buy extra, the widget-list refresh and the
        // reminder are both skipped.
        boolean buy = intent.getBooleanExtra("svp.taptap.buy_it_click", false);
        if (!buy){
            refreshWidgetAppList();
            if(shouldShowTrialReminder()) showTrialExpiredDialog();
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
    }


    /**
     * Builds both dialogs at once, so showing either one also creates the other. The expired
     * dialog's positive button calls buyItem, and its neutral button only closes the dialog.
     */
    private void buildDialogs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.trial_expired_title);
        builder.setMessage(R.string.trial_expired_message);
        builder.setPositiveButton(R.string.trial_expired_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                buyItem();
            }
        });
        builder.setNeutralButton(R.string.trial_expired_negative, null);
        trialExpiredDialog = builder.create();

        // The alert dialog has no message yet; showAlert sets one before each show.
        builder = new AlertDialog.Builder(getActivity());
        builder.setNeutralButton("OK", null);
        alertDialog = builder.create();
    }

    /**
     * Setting the fields to null makes a later show build new dialogs instead of reusing dismissed
     * ones.
     */
    private void dismissDialogs() {

        if (trialExpiredDialog != null) {
            trialExpiredDialog.dismiss();
            trialExpiredDialog = null;
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Reminds only a user who is unlicensed and not premium, whose trial has ended, and who has
     * not been reminded within reminderIntervalMillis.
     */
    private boolean shouldShowTrialReminder() {
        long now = System.currentTimeMillis();

        // Math.abs makes a clock set earlier than firstRunTime count as elapsed time too.
        boolean isTrial = Math.abs(firstRunTime - now) <= trialPeriodMillis;
        boolean needReminder = Math.abs(lastReminderTime - now) > reminderIntervalMillis;

        return !LicenseChecker.isLicensed(getActivity(), LicenseChecker.getLicense(getActivity())) && !isPremiumFlag && !isTrial && needReminder;
    }

    public long getDaysRemaining() {
        long now = System.currentTimeMillis();
        // Example: one dayMillis after first run, difference is 518400047, integer division by
        // dayMillis gives 6, and 7 is returned. A partial day counts as a whole one, and once the
        // trial has passed the result is 0.
        long difference = trialPeriodMillis - Math.abs(now - firstRunTime);
        if (difference >= 0) {
            return 1 + (difference / dayMillis);
        } else {
            return 0;
        }
    }

    public boolean isPurchased() {
        return LicenseChecker.isLicensed(getActivity(), LicenseChecker.getLicense(getActivity())) || isPremiumFlag;
    }

    /**
     * Saves the trial data first, then calls b() on billing and dismisses the dialogs; the base
     * call to a() on billing runs last.
     */
    @Override
    public void onDestroyHelper() {
        savePreferences();
        billing.b();
        dismissDialogs();
        super.onDestroyHelper();
    }


    /**
     * commit writes synchronously, so the values are stored before this method returns.
     */
    private void savePreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("IsPremium", isPremiumFlag);
        editor.putLong("FirstRun", firstRunTime);
        editor.putLong("LastReminder", lastReminderTime);
        editor.commit();
        Log.d(TAG, "Saved data: IsPremium = " + String.valueOf(isPremiumFlag) + " FirstRun = " + String.valueOf(firstRunTime) + " LastReminder = " + String.valueOf(lastReminderTime));
    }

    private void loadPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        isPremiumFlag = sp.getBoolean("IsPremium", false);
        firstRunTime = sp.getLong("FirstRun", firstRunTime);
        lastReminderTime = sp.getLong("LastReminder", lastReminderTime);
        Log.d(TAG, "Loaded data:  IsPremium = " + String.valueOf(isPremiumFlag) + " FirstRun = " + String.valueOf(firstRunTime) + " LastReminder = " + String.valueOf(lastReminderTime));
    }

    /**
     * Users who are unlicensed and not premium get the promotion dialog; everyone else gets the
     * promotion_own toast.
     */
    void showPromotion() {
        boolean licenseValid = LicenseChecker.isLicensed(getActivity(), LicenseChecker.getLicense(getActivity()));
        if (!licenseValid && !isPremiumFlag) {
            promotionDialog = new PromotionDialog(getActivity());
            // Cancelling the promotion refreshes the widget list and asks every widget to update.
            promotionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    refreshWidgetAppList();
                    updateWidgets();
                }
            });
            promotionDialog.show();
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.promotion_own), Toast.LENGTH_LONG).show();
        }
    }

    void hidePromotion() {
        if (promotionDialog != null)
            promotionDialog.hide();
    }


    /**
     * Owners get the promotion_own toast; everyone else starts the purchase flow.
     */
    public void buyItem() {
        Log.w("TTT", "buy_it_click");

        if (isPurchased()) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.promotion_own), Toast.LENGTH_LONG).show();
        } else if (isPremiumFlag) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.promotion_own), Toast.LENGTH_LONG).show();
        } else {
            launchPurchase();
        }
    }

    void showTrialExpiredDialog() {
        Log.w(TAG, "ShowTrialExpiredDialog()");
        // The dialog is built on first use, and built again after dismissDialogs has set it to
        // null.
        if (trialExpiredDialog == null) {
            buildDialogs();
        }
        if (trialExpiredDialog != null) {
            if (trialExpiredDialog.isShowing()) {
                trialExpiredDialog.dismiss();
            }
            Log.d(TAG, "Showing trial expired dialog");
            trialExpiredDialog.show();
            // Recording and saving the show time makes shouldShowTrialReminder wait another
            // reminderIntervalMillis.
            lastReminderTime = System.currentTimeMillis();
            savePreferences();
        }
    }

    /**
     * Reuses one dialog and replaces its message; an alert that is already showing is dismissed
     * first, then shown again with the new text.
     */
    void showAlert(String message) {
        Log.w(TAG, "alert()");
        if (alertDialog == null) {
            buildDialogs();
        }

        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }

            alertDialog.setMessage(message);
            Log.d(TAG, "Showing alert dialog: " + message);
            alertDialog.show();
        }
    }

    /**
     * Logs at error level and shows the message with an "Error: " prefix.
     */
    public void showError(String message) {
        Log.e(TAG, "**** TapTap Error: " + message);
        showAlert("Error: " + message);
    }

    /**
     * The request callback passes type inapp and product com.taptap.buy, the same pair
     * InventoryListener checks, together with billing.c().
     */
    private void launchPurchase()
    {
        billing.b(new m.b() {
            @Override
            public void a(g request) {
                request.a("inapp", "com.taptap.buy", null, billing.c());
            }
        });
    }

    public void updateWidgets() {
        if (getActivity() != null) {
            Application app = getActivity().getApplication();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
            // Every placed TapTapWidget id goes into the ACTION_APPWIDGET_UPDATE broadcast, so all
            // of those widgets redraw.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(app, TapTapWidget.class));
            Intent intent = new Intent(app, TapTapWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            app.sendBroadcast(intent);
        }
    }

    public void refreshWidgetAppList() {
        if(getActivity()!= null) {
            // Only activities that implement WidgetHost are told to clear their widgets; other
            // activities are left alone.
            if (getActivity() instanceof WidgetHost) {
                ((WidgetHost) getActivity()).clearWidgets();
            }
        }
    }


    /**
     * Sends one analytics event under category BaseMerchantActivity with the given action and
     * label.
     */
    private void trackEvent(String event, String details) {
        MyApplication.tracker.send(new HitBuilders.EventBuilder().setCategory("BaseMerchantActivity").setAction(event).setLabel(details).build());
    }

    /**
     * Turns an inventory result into the premium flag. Widgets are broadcast only when the flag
     * changes, while preferences are saved and the widget list refreshed on each result where
     * inventory.b holds.
     */
    private class InventoryListener implements t.a_2 {
        @Override
        public void a(t.c result) {
            t.b inventory = result.a("inapp");
            if (inventory.b) {
                //product supported
                boolean premium = inventory.a("com.taptap.buy");
                if (isPremiumFlag != premium) {
                    isPremiumFlag = premium;
                    updateWidgets();
                }
                savePreferences();
                refreshWidgetAppList();
            }
            else {
                // In this case the flag stays unchanged and only an analytics event is recorded.
                trackEvent("InventoryLoadedListener", "product is not supported");
            }
        }
    }

    //purchase listener, after purchase action
    private class PurchaseListener extends ResponseListener<aa> {

        /**
         * A finished purchase is confirmed by reading the inventory again, not by setting the flag
         * here.
         */
        @Override
        public void a(aa purchase) {
            requestInventory();
        }

        private void requestInventory()
        {
            // The new InventoryListener updates the flag when the result arrives; the
            // promotion_own alert is shown right after the request is made.
            billingClient.b().a(new InventoryListener());
            showAlert(getActivity().getString(R.string.promotion_own));
        }

        @Override
        public void a(int code, Exception ex) {
            // Every error is tracked, including the ones handled silently below.
            trackEvent("PurchaseListener-onError", errorMessage(code, ex));

            // user canceled
            if (code == 1) {
                return;
            }

            // item already owned
            if (code == 7) {
                requestInventory();
                return;
            }

            // All other codes go to ResponseListener, which shows an alert unless the code is
            // 10003.
            super.a(code, ex);
        }
    }

    /**
     * Base error handling for billing callbacks: shows an error alert with a readable message for
     * the code.
     */
    private abstract class ResponseListener<R> implements ai<R>
    {
        @Override
        public void a(int code, Exception exception) {
            // a missing result intent is not reported to the user
            if (10003 == code) {
                return;
            }
            showAlert("Error: "+errorMessage(code, exception));
        }

        /**
         * Codes outside the table keep their decimal text, so 42 gives "42"; a non-empty exception
         * message is appended after " Exception: ".
         */
        public String errorMessage(int code, Exception exception)
        {
            String message = String.valueOf(code);
            switch (code) {
                case 0:
                    message = "Success";
                    break;
                case 1:
                    message = "User pressed back or canceled a dialog";
                    break;
                case 2:
                    message = "Account error, for example, user is not logged in";
                    break;
                case 3:
                    message = "This billing API version is not supported for the type requested";
                    break;
                case 4:
                    message = "Requested SKU is not available for purchase";
                    break;
                case 5:
                    message = "Invalid arguments provided to the API";
                    break;
                case 6:
                    message = "Fatal error during the API action";
                    break;
                case 7:
                    message = "Failure to purchase since item is already owned";
                    break;
                case 8:
                    message = "Failure to consume since item is not owned";
                    break;
                case 10000:
                    message = "Billing service can't be connected, bindService returned false";
                    break;
                case 10001:
                    message = "Exception occurred during executing the request";
                    break;
                case 10002:
                    message = "Purchase has a wrong signature";
                    break;
                case 10003:
                    message = "Intent passed to onActivityResult is null";
                    break;
            }

            String exceptionMessage = exception.getMessage();
            if (exceptionMessage != null && !exceptionMessage.isEmpty()) {
                message += " Exception: " + exceptionMessage;
            }

            return message;
        }
    }

}

/*
 * Hosts one widget's SettingsFragment and carries out what the fragment asks for: drawing the
 * widget again, opening the store page, the premium offer, buying, and the feedback email dialog.
 * It also fills the fragment's licence section from BillingActivity's premium and trial state.
 * When opened with the buy_it_click extra, it starts a purchase at once.
 */
package svp.taptap;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import svp.taptap.billing.BillingActivity;
import svp.taptap.billing.WidgetHost;
import svp.taptap.dialog.EmailFeedbackDialog;

/**
 * Shows one widget's settings, whose id comes in the extra "svp.taptap.appWidgetId".
 */
public class SettingsActivity extends BillingActivity implements WidgetHost {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment manager restores the fragment after a recreation, so it is built only the
        // first time.
        if (savedInstanceState == null) {
            SettingsFragment fragment = new SettingsFragment();
            Bundle args = new Bundle();
            // A missing widget id extra gives -2.
            args.putInt("svp.taptap.appWidgetId", getIntent().getIntExtra("svp.taptap.appWidgetId", -2));
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
        // The popup's warning icon asks to buy at once.
        if (getIntent().getBooleanExtra("svp.taptap.buy_it_click", false)) {
            buyItem();
        }
    }

    public void updateWidget(int appWidgetId) {
        TapTapWidget.updateWidgets(this, AppWidgetManager.getInstance(this), new int[]{appWidgetId});
    }

    public void rateUs() {
        try {
            // Opens this package's store listing through a market: URI; if no app can handle it,
            // the exception's message is shown in an alert instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            showAlert(e.getMessage());
        }
    }

    public void showPromo() {
        showPromotion();
    }

    public void showLicence() {
        buyItem();
    }

    public void askQuestion() {
        new EmailFeedbackDialog(this).show();
    }

    /**
     * Fills the licence section: premium, the trial with its days left, or the trial ended.
     */
    @Override
    public void clearWidgets() {
        // Relies on the content fragment being the SettingsFragment placed in onCreate.
        SettingsFragment fragment = (SettingsFragment) getFragmentManager().findFragmentById(android.R.id.content);
        long daysLeft = getTrialDaysLeft();
        // Premium takes precedence over the trial. For example, not premium with 3 days left shows
        // the trial title with 3 in its summary, and 0 days shows the ended texts.
        if (isPremium()) {
            fragment.updateLicenceSection(getString(R.string.licence_premium),
                    getString(R.string.licence_premium_summary), true);
        } else if (daysLeft > 0) {
            fragment.updateLicenceSection(getString(R.string.licence_trial),
                    getString(R.string.licence_trial_summary, daysLeft), false);
        } else {
            fragment.updateLicenceSection(getString(R.string.licence_trial_ended),
                    getString(R.string.licence_trial_ended_summary), false);
        }
    }
}

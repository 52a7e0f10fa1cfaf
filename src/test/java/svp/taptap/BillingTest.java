/*
 * Tests of the trial and premium state kept by SettingsActivity. Each test clears static state,
 * places a widget and starts the activity with that widget's id. It then drains the main looper,
 * because the stub Billing posts its answers there, so the trial start, the reminder and the
 * premium flag exist only after idle. The trial lives in the default SharedPreferences as the
 * millisecond times FirstRun and LastReminder.
 */
package svp.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.a.a.a.Billing;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The trial and the purchase, through the settings screen, which is a BillingActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;
    /**
     * The trial keys sit in the default preferences, not in a widget's own "taptap_prefix_" file.
     */
    private final SharedPreferences trial = PreferenceManager.getDefaultSharedPreferences(Apps.context());
    private int widgetId;

    @Before
    public void setUp() {
        Apps.reset();
        widgetId = Apps.placeWidget();
    }

    private SettingsActivity start() {
        return start(new Intent(Apps.context(), SettingsActivity.class));
    }

    private SettingsActivity start(Intent intent) {
        intent.putExtra("svp.taptap.appWidgetId", widgetId);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Runs the billing answers posted during setup. Without this, FirstRun would not be saved
        // and no reminder dialog would exist yet.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void aFreshStartIsInItsTrialAndShowsNoReminder() {
        long before = System.currentTimeMillis();
        SettingsActivity settings = start();
        long after = System.currentTimeMillis();

        assertTrue(settings.getTrialDaysLeft() > 0);
        assertFalse(settings.isPremium());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // the inventory's answer saved the trial's start, which began with this launch
        long firstRun = trial.getLong("FirstRun", 0);
        // The before and after bounds show that FirstRun was set during this launch, not left over
        // from earlier.
        assertTrue(firstRun >= before && firstRun <= after);
    }

    @Test
    public void afterTheTrialTheReminderShowsOnceEveryThreeDays() {
        long now = System.currentTimeMillis();
        // A start 8 days ago lies past the trial, where getTrialDaysLeft gives 0. A last reminder
        // 4 days ago is more than the three-day gap, so a reminder is due.
        trial.edit().putLong("FirstRun", now - 8 * DAY).putLong("LastReminder", now - 4 * DAY).commit();

        SettingsActivity settings = start();

        assertEquals(0, settings.getTrialDaysLeft());
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(reminder.isShowing());
        assertEquals("Trial ended", shadowOf(reminder).getTitle().toString());
        // Showing the reminder resets LastReminder to the current time and leaves FirstRun
        // unchanged.
        assertTrue(trial.getLong("LastReminder", 0) >= now);
        assertEquals(now - 8 * DAY, trial.getLong("FirstRun", 0));

        start();
        // The second launch falls inside the new three-day gap, so no dialog is built and the
        // latest one is still the first reminder object.
        assertSame(reminder, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void buyingWithoutAStoreShowsTheBillingError() {
        // as the popup's warning icon starts the settings
        start(new Intent(Apps.context(), SettingsActivity.class).putExtra("svp.taptap.buy_it_click", true));

        // The buy_it_click extra alone starts a purchase on launch. The stub has no store, so the
        // billing error dialog is what appears.
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Billing service can't be connected"));
    }

    @Test
    public void anOwnedItemMakesItPremiumAndBuyingAgainOnlySaysSo() {
        // This is set before start because the premium flag comes from the stub's owned set when
        // its answer arrives.
        Billing.setOwned("com.taptap.buy", true);
        SettingsActivity settings = start();

        assertTrue(settings.isPremium());
        settings.buyItem();
        // buyItem's answer is also posted, so the looper is drained before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You own premium", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

/*
 * Tests of SettingsFragment's preferences as a user drives them. open starts SettingsActivity for
 * the placed widget, drains the looper so the billing answers and the fragment are in place, and
 * finds the fragment. click and clickPositive drain the looper after each action, so dialogs and
 * their results can be read at once. The checks show that each widget's settings live in their own
 * preferences file, and that a change reaches AppLayout's stored config and the rendered widget.
 */
package svp.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import org.a.a.a.Billing;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import svp.taptap.dialog.EmailFeedbackDialog;
import svp.taptap.premium.PromotionDialog;
import svp.taptap.storage.AppLayout;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private int widgetId;
    private SettingsActivity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        Apps.reset();
        widgetId = Apps.placeWidget();
    }

    private void open() {
        Intent intent = new Intent(Apps.context(), SettingsActivity.class);
        intent.putExtra("svp.taptap.appWidgetId", widgetId);
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment was put in android.R.id.content, the activity's root content view.
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference click(String key) {
        Preference preference = fragment.findPreference(key);
        // performClick(PreferenceScreen) is the framework's entry point that opens a dialog-based
        // preference's dialog.
        preference.performClick(fragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    private String summary(String key) {
        return fragment.findPreference(key).getSummary().toString();
    }

    /**
     * Searches depth first in preorder: the view itself is checked before its children, and the
     * first match in child order wins. A leaf that does not match, or an empty group, gives null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void clickPositive(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theScreenOpensOnTheWidgetsSettingsWithTheirSummaries() {
        // A FirstRun 25 hours ago is one full day into the trial, which the licence summary below
        // reports as "6 days left".
        PreferenceManager.getDefaultSharedPreferences(Apps.context()).edit()
                .putLong("FirstRun", System.currentTimeMillis() - 25 * 3600000L).commit();
        open();

        // Each widget's preferences go to a file named "taptap_prefix_" plus its id, so for a
        // widget with id 3 the file is taptap_prefix_3.
        assertEquals("taptap_prefix_" + widgetId, fragment.getPreferenceManager().getSharedPreferencesName());
        // The values below are the summaries a new widget shows by default.
        assertEquals("12", summary("pref_columns"));
        assertEquals("On the widget", summary("pref_titlebar_position"));
        assertEquals("3 x 3", summary("pref_key_zoom_icons"));
        assertEquals("Small", summary("pref_key_zoom_icon_size"));
        assertEquals("Trial", fragment.findPreference("pref_licence").getTitle().toString());
        assertEquals("6 days left", summary("pref_licence"));
    }

    @Test
    public void theTitleBarInThePopupLocksZoomOnAndLeavesTheWidget() {
        open();
        CheckBoxPreference zoom = (CheckBoxPreference) fragment.findPreference("pref_use_zoom");
        // Zoom is unchecked first, so the checks below prove that choosing the popup title bar
        // turned it back on, rather than zoom simply staying at its default.
        zoom.setChecked(false);

        ((ListPreference) fragment.findPreference("pref_titlebar_position")).setValue("zoom");

        assertFalse(zoom.isEnabled());
        assertTrue(zoom.isChecked());
        // The forced zoom reaches the stored config that AppLayout reads, not only the checkbox.
        assertTrue(AppLayout.readConfig(activity, widgetId).isUseZoom());
        assertEquals("In the popup", summary("pref_titlebar_position"));
        // getViewFor gives the widget's view from its latest update, so a hidden title bar there
        // shows the widget was redrawn after the change.
        View widget = shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(widgetId);
        assertEquals(View.GONE, widget.findViewById(R.id.widget_titlebar).getVisibility());
    }

    @Test
    public void aNewColumnCountReachesTheWidgetsSettings() {
        open();

        click("pref_columns");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker is found inside the dialog's view tree and moved from the default 12 to 20.
        find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(20);
        clickPositive(dialog);

        assertEquals(20, AppLayout.readConfig(activity, widgetId).getColumns());
        assertEquals("20", summary("pref_columns"));
    }

    @Test
    public void askingAQuestionRefusesEmptyTextAndMailsTheRest() {
        open();

        click("pref_have_a_question");
        EmailFeedbackDialog dialog = (EmailFeedbackDialog) ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        // The first OK happens with empty text: the dialog stays open, the field shows an error
        // and no activity is started.
        clickPositive(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Please write something", input.getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        input.setText("Where are my icons?");
        clickPositive(dialog);

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A bare "mailto:" URI carries no address, so the mail app asks for the recipient.
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals("TapTap feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Where are my icons?", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void thePromoEntryOffersPremiumWhoseBuyButtonStartsThePurchase() {
        open();

        click("pref_promo");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PromotionDialog);
        // The promotion dialog is an AlertDialog, and its positive button starts the purchase.
        // With no store, this ends in the same billing error as BillingTest.
        clickPositive((AlertDialog) ShadowDialog.getLatestDialog());

        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Billing service can't be connected"));
    }

    @Test
    public void premiumRemovesThePromoEntry() {
        // This is set before open, because the promo entry is removed when the screen is built
        // with premium already known.
        Billing.setOwned("com.taptap.buy", true);
        open();

        assertNull(fragment.findPreference("pref_promo"));
        assertEquals("Premium", fragment.findPreference("pref_licence").getTitle().toString());
    }

    @Test
    public void rateTheAppOpensItsStorePage() {
        open();

        click("pref_rate_us");

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is addressed by this app's own package name.
        assertEquals(Uri.parse("market://details?id=svp.taptap"), store.getData());
    }
}

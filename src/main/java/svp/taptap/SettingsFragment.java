/*
 * Shows one widget's settings screen, bound to a preferences file named after the widget id taken
 * from the fragment arguments. After inflating the preference XML, onCreate calls the change
 * handler by hand for four keys so their summaries show the stored values. The change listener is
 * registered in onResume and removed in onPause. While the screen is visible, each listed change
 * refreshes a summary and, for most keys, asks the host SettingsActivity to redraw the widget.
 * Clicks on four action entries are forwarded to methods on that activity, and
 * updateLicenceSection lets the activity adjust the licence entries later.
 */
package svp.taptap;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		Log.w("TTT", "SettingsFragment onCreate");

		/*
		 * FIRST set SharedPreferencesName
		 */
		PreferenceManager pm = getPreferenceManager();

		// The arguments bundle must be set by the caller; if the id key is missing, Bundle.getInt
		// yields 0.
		int appWidgetId = this.getArguments().getInt("svp.taptap.appWidgetId");
		Log.w("TTT", "appWidgetId=" + appWidgetId);

		// This must run before addPreferencesFromResource so every preference reads and writes
		// this widget's own file, e.g. id 42 gives "taptap_prefix_42", the same name AppLayout
		// builds.
		pm.setSharedPreferencesName("taptap_prefix_" + String.valueOf(appWidgetId));

		/*
		 * Load preferences from XML resource
		 */
		addPreferencesFromResource(R.xml.preferences);

		// The handler gets null for SharedPreferences because it reads values through the
		// PreferenceManager; the columns and titlebar calls also trigger a widget update at
		// creation.
		onSharedPreferenceChanged(null, "pref_columns");
		onSharedPreferenceChanged(null, "pref_titlebar_position");

		onSharedPreferenceChanged(null, "pref_key_zoom_icons");
		onSharedPreferenceChanged(null, "pref_key_zoom_icon_size");

		// Each of these four entries routes its click to onPreferenceClick, which dispatches on
		// the key.
		findPreference("pref_rate_us").setOnPreferenceClickListener(this);
		findPreference("pref_have_a_question").setOnPreferenceClickListener(this);
		findPreference("pref_promo").setOnPreferenceClickListener(this);
		findPreference("pref_licence").setOnPreferenceClickListener(this);

		Preference buildInfo = findPreference("pref_build_info");
		buildInfo.setSummary("0.31 (19)");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.w("TTT", "Fragment onStart");
	}

	@Override
	public void onPause() {
		// Removing the listener before the fragment pauses stops callbacks while it is off screen;
		// onResume adds it back.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys with no preference on this screen give null and are ignored.
		Preference preference = findPreference(key);

		// Set summary to the selected value
		if (preference != null) {
			int appWidgetId = getArguments().getInt("svp.taptap.appWidgetId");

			if (key.equals("pref_use_zoom")) {
				((SettingsActivity) getActivity()).updateWidget(appWidgetId);
			}

			else if (key.equals("pref_columns")) {
				// 12 is the column count used when nothing is stored, matching the default in
				// AppLayout.
				preference.setSummary(String.valueOf(getPreferenceManager().getSharedPreferences().getInt(key, 12)));
				((SettingsActivity) getActivity()).updateWidget(appWidgetId);
			}

			else if (key.equals("pref_transparent_background")) {
				((SettingsActivity) getActivity()).updateWidget(appWidgetId);
			}

			else if (key.equals("pref_titlebar_position")) {

				CheckBoxPreference checkboxPref = (CheckBoxPreference) findPreference("pref_use_zoom");

				// A missing value counts as the on-widget title bar; in any other mode zoom is
				// forced on and its checkbox locked, so the two settings cannot contradict each
				// other.
				if (getPreferenceManager().getSharedPreferences().getString(key,
						getString(R.string.pref_titlebar_widget_value)).equals(
						getString(R.string.pref_titlebar_widget_value))) {
					preference.setSummary(getString(R.string.pref_titlebar_widget_title));
					checkboxPref.setEnabled(true);
				} else {
					preference.setSummary(getString(R.string.pref_titlebar_zoom_title));
					checkboxPref.setEnabled(false);
					checkboxPref.setChecked(true);
				}

				((SettingsActivity) getActivity()).updateWidget(appWidgetId);
			}

			else if (key.equals("pref_key_zoom_icons")) {

				// Values matching none of the three known options leave the summary unchanged, and
				// these two icon keys never trigger a widget update.
				String ziVal = getPreferenceManager().getSharedPreferences().getString(key,
						getString(R.string.pref_zoom_icons_3x3_value));

				if (ziVal.equals(getString(R.string.pref_zoom_icons_3x3_value))) {
					preference.setSummary(getString(R.string.pref_zoom_icons_3x3));
				} else if (ziVal.equals(getString(R.string.pref_zoom_icons_4x4_value))) {
					preference.setSummary(getString(R.string.pref_zoom_icons_4x4));
				} else if (ziVal.equals(getString(R.string.pref_zoom_icons_5x5_value))) {
					preference.setSummary(getString(R.string.pref_zoom_icons_5x5));
				}
			}

			else if (key.equals("pref_key_zoom_icon_size")) {

				String ziVal = getPreferenceManager().getSharedPreferences().getString(key,
						getString(R.string.pref_zoom_icon_size_small_value));

				if (ziVal.equals(getString(R.string.pref_zoom_icon_size_small_value))) {
					preference.setSummary(getString(R.string.pref_zoom_icon_size_small));
				} else if (ziVal.equals(getString(R.string.pref_zoom_icon_size_normal_value))) {
					preference.setSummary(getString(R.string.pref_zoom_icon_size_normal));
				} else if (ziVal.equals(getString(R.string.pref_zoom_icon_size_large_value))) {
					preference.setSummary(getString(R.string.pref_zoom_icon_size_large));
				}

			}

		}

	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		if ("pref_rate_us".equals(pref.getKey())) {
			((SettingsActivity) getActivity()).rateUs();
		} else if ("pref_promo".equals(pref.getKey())) {
			((SettingsActivity) getActivity()).showPromo();
		} else if ("pref_licence".equals(pref.getKey())) {
			((SettingsActivity) getActivity()).showLicence();
		} else if ("pref_have_a_question".equals(pref.getKey())) {
			((SettingsActivity) getActivity()).askQuestion();
		}
		// Returning false leaves the click unconsumed, so default preference handling still runs.
		return false;
	}

	public void updateLicenceSection(String title, String summary, boolean isPaid) {
		Preference licCat = null;
		Preference proPref = null;

		// The promo entry is removed only for paid users and only when both it and the category
		// exist; the licence title and summary are set either way.
		Preference promoPref = findPreference("pref_promo");
		licCat = (PreferenceCategory) findPreference("pref_licence_category");

		// Paid users don't need the promo entry
		if (promoPref != null && licCat != null && isPaid == true) {
			((PreferenceCategory) licCat).removePreference(promoPref);
		}

		proPref = findPreference("pref_licence");
		if (proPref != null) {
			proPref.setTitle(title);
			proPref.setSummary(summary);

		}

	}

}

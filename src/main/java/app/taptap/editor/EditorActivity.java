/*
 * Hosts the editor for one widget by placing an EditorFragment that is given the widget id. It
 * answers the fragment's premium and trial questions through BillingActivity. After a change it
 * draws the widget again through TapTapWidget.updateWidgets.
 */
package app.taptap.editor;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

import svp.taptap.TapTapWidget;
import svp.taptap.billing.BillingActivity;
import svp.taptap.billing.WidgetHost;

/**
 * Edits one widget's layout, whose id comes in the extra "svp.taptap.appWidgetId". Changes are
 * allowed while premium or in the trial.
 */
public class EditorActivity extends BillingActivity implements WidgetHost
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs only on first creation, since after a recreation the fragment manager restores the
		// fragment with its arguments.
		if (savedInstanceState == null)
		{
			EditorFragment fragment = new EditorFragment();
			Bundle args = new Bundle();
			// A missing extra gives -2, which the fragment then receives as its id.
			args.putInt("svp.taptap.appWidgetId", getIntent().getIntExtra("svp.taptap.appWidgetId", -2));
			fragment.setArguments(args);
			getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	public boolean isUnlocked()
	{
		return isPremium();
	}

	/**
	 * The trial's days left, 0 once it ended.
	 */
	public long getRemainingActions()
	{
		return getTrialDaysLeft();
	}

	public void showUnlockDialog()
	{
		showPromotion();
	}

	public void onWidgetChanged(int appWidgetId)
	{
		TapTapWidget.updateWidgets(this, AppWidgetManager.getInstance(this), new int[]{appWidgetId});
	}

	/**
	 * Reloads the content fragment from storage; this cast assumes it is the EditorFragment placed
	 * in onCreate.
	 */
	@Override
	public void clearWidgets()
	{
		((EditorFragment) getFragmentManager().findFragmentById(android.R.id.content)).reloadFromDb();
	}
}

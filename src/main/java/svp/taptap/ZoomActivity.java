/*
 * Shows a popup grid of 3x3, 4x4 or 5x5 app icons centred on the widget cell the user tapped,
 * taking the tapped position and widget id from intent extras. onCreate inflates the layout, hides
 * unused icon slots and sizes the rest from that widget's preferences. It then waits for the first
 * global layout pass, after which layoutWindow places the popup, fills the icons through
 * populateIcons and plays the appear animation. populateIcons stores the found entries in
 * shortcuts, indexed like iconIds, and the icon handlers read that array to launch an app or open
 * its system details page. Taps outside the popup and the refresh button close it with the
 * disappear animation.
 */
package svp.taptap;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Collections;
import java.util.List;

import svp.taptap.billing.BillingActivity;
import svp.taptap.billing.WidgetHost;
import app.taptap.editor.EditorActivity;
import svp.taptap.storage.AppEntry;
import svp.taptap.storage.AppLayout;
import svp.taptap.storage.WidgetDao;
import svp.taptap.storage.WidgetSettings;

/**
 * Activity that shows popup with icons adjacent to user-tapped icon.
 */
public class ZoomActivity extends BillingActivity implements WidgetHost {
	/**
	 * One slot per icon view in the 5x5 grid, using the same row-major index as iconIds
	 * (row*5+col); null means the slot shows no app.
	 */
	private AppEntry [] shortcuts;
	
	/**
	 * Private preference file used only to remember whether this activity has run before.
	 */
	public final String preferencesName = "ZoomActivityPreferences";
	public final String firstLaunchKey = "TapTapFirstLaunch";
	
	public ZoomActivity() {
		super();
    	shortcuts = new AppEntry[25];
    	for(int i = 0; i<25; i++)
    		shortcuts[i] = null;
	}

	/**
	 * Icon view ids in row-major order: iv_r_c sits at index (r-1)*5+(c-1), so iv_2_3 is at index
	 * 7.
	 */
	final int []iconIds = {

			R.id.iv_1_1, R.id.iv_1_2, R.id.iv_1_3, R.id.iv_1_4, R.id.iv_1_5,
			R.id.iv_2_1, R.id.iv_2_2, R.id.iv_2_3, R.id.iv_2_4, R.id.iv_2_5,
			R.id.iv_3_1, R.id.iv_3_2, R.id.iv_3_3, R.id.iv_3_4, R.id.iv_3_5,
			R.id.iv_4_1, R.id.iv_4_2, R.id.iv_4_3, R.id.iv_4_4, R.id.iv_4_5,
			R.id.iv_5_1, R.id.iv_5_2, R.id.iv_5_3, R.id.iv_5_4, R.id.iv_5_5
		};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
		
		SharedPreferences internalPref = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		// The analytics event is sent only while the flag is unset; the flag is then written false
		// on every launch.
		if(internalPref.getBoolean(firstLaunchKey, true))
			MyApplication.tracker.send(new HitBuilders.EventBuilder().setCategory("ZoomActivity").setAction("FirstTimeRun").setLabel("FirstTimeLaunch").build());

		internalPref.edit().putBoolean(firstLaunchKey, false).commit();

		// In KITKAT switch on semitransparent navigation and status bars
		if (android.os.Build.VERSION.SDK_INT >= 19 ) {
            // Status and navigation bars become translucent from API 19 on; older versions keep
            // the default window.
            Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		final LinearLayout root = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_zoom, null);
		final LinearLayout titlebar = (LinearLayout) root.findViewById(R.id.titlebar);
		if (isTitlebarVisible()) {
			titlebar.setVisibility(View.VISIBLE);
		} else {
			titlebar.setVisibility(View.GONE);
		}
		// Icons are hidden and resized before the first layout pass, so the first measure already
		// uses the new sizes.
		layoutIcons(root);
		// layoutWindow needs real widths, heights and screen locations, which exist only after
		// layout. The listener removes itself so it runs once, using the older method name below
		// Jelly Bean.
		root.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
						layoutWindow();
					}
				});
		setContentView(root);
		
        // Must run after setContentView, since it looks up titlebar_warn by id.
        clearWidgets();

		((ImageView) findViewById(R.id.titlebar_warn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
        		Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
        		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		i.putExtra("svp.taptap.buy_it_click", true);
        		// Reads the widget id from the launching intent's extras, or -2 if it is absent.
        		// The action embeds that id, so widget 5 gives 5svp.taptap.buy_it_click.
        		int iAppWidgetId = getIntent().getExtras().getInt("svp.taptap.appWidgetId", -2);
        		i.setAction("" + iAppWidgetId + "svp.taptap.buy_it_click");
        		i.putExtra("svp.taptap.appWidgetId", iAppWidgetId);
        		startActivity(i);
			}
		});
		findViewById(R.id.titlebar_text).setVisibility(View.GONE);

		final LinearLayout zoomLayout = (LinearLayout) findViewById(R.id.ll_zoom);
		
		// Taps on the outer container close the popup.
		findViewById(R.id.ll_zoomActivity).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				closeWithAnimation();
			}
		});

		// This empty handler makes ll_zoom clickable, so taps on it are consumed and do nothing.
		zoomLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
			}
		});
	}
	
	// Close the Zoom Activity with disappearing animation
	private void closeWithAnimation() {
		final RelativeLayout ll = (RelativeLayout) findViewById(R.id.ll_window);
		final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.disappear);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				// finish runs only after the disappear animation ends, so the popup stays on
				// screen while the animation plays.
				finish();
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
			}
		});
		ll.startAnimation(anim);
	}

	/**
	 * The titlebar is shown unless the stored position equals the widget value. That value is also
	 * the default, so a widget without the preference gets no titlebar.
	 */
	private boolean isTitlebarVisible() {
		final int iAppWidgetId = getIntent().getExtras().getInt("svp.taptap.appWidgetId", -2);
		final SharedPreferences sharedPr = getApplicationContext()
				.getSharedPreferences("taptap_prefix_" + String.valueOf(iAppWidgetId),
						Context.MODE_PRIVATE);

		final String titlebarValue = sharedPr.getString("pref_titlebar_position",
				getString(R.string.pref_titlebar_widget_value));
		final String widgetValue = getString(R.string.pref_titlebar_widget_value);

		return !titlebarValue.equals(widgetValue);
	}
	
	/**
	 * Maps the zoom-icons preference to a grid edge of 3, 4 or 5; a missing or unmatched value
	 * gives 3.
	 */
	private int getIconGridSize() {
		final int iAppWidgetId = getIntent().getExtras().getInt("svp.taptap.appWidgetId", -2);
		final SharedPreferences sharedPr = getApplicationContext()
				.getSharedPreferences("taptap_prefix_" + String.valueOf(iAppWidgetId),
						Context.MODE_PRIVATE);

		final String sizeValue = sharedPr.getString("pref_key_zoom_icons",
				getString(R.string.pref_zoom_icons_3x3_value));
		int size = 3;

		final String threeValue = getString(R.string.pref_zoom_icons_3x3_value);
		final String fourValue = getString(R.string.pref_zoom_icons_4x4_value);
		final String fiveValue = getString(R.string.pref_zoom_icons_5x5_value);

		if (sizeValue.equals(threeValue)) {
			size = 3;
		}

		if (sizeValue.equals(fourValue)) {
			size = 4;
		}

		if (sizeValue.equals(fiveValue)) {
			size = 5;
		}

		return size;
	}

	/**
	 * Returns the icon edge in pixels from one of three dimension resources chosen by preference,
	 * truncating the float; an unmatched value keeps the small size.
	 */
	private int getIconSize() {
		int size = (int) getResources().getDimension(R.dimen.zoom_icon_size_small);

		final int iAppWidgetId = getIntent().getExtras().getInt("svp.taptap.appWidgetId", -2);
		final SharedPreferences sharedPr = getApplicationContext()
				.getSharedPreferences("taptap_prefix_" + String.valueOf(iAppWidgetId),
						Context.MODE_PRIVATE);

		final String sizeValue = sharedPr.getString("pref_key_zoom_icon_size",
				getString(R.string.pref_zoom_icon_size_small_value));

		final String smallValue = getString(R.string.pref_zoom_icon_size_small_value);
		final String normalValue = getString(R.string.pref_zoom_icon_size_normal_value);
		final String largeValue = getString(R.string.pref_zoom_icon_size_large_value);

		if (sizeValue.equals(smallValue)) {
			size = (int) getResources().getDimension(R.dimen.zoom_icon_size_small);
		}
		else if (sizeValue.equals(normalValue)) {
			size = (int) getResources().getDimension(R.dimen.zoom_icon_size_normal);
		}
		else if (sizeValue.equals(largeValue)) {
			size = (int) getResources().getDimension(R.dimen.zoom_icon_size_large);
		}

		return size;
	}

	private void layoutIcons(final View root) {
		// Set visibility of unused icons according to preference and dimension of all icons according to preference
		final int iconsInRow = getIconGridSize();
		final int newIconSize = getIconSize();
		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 5; x++) {
				final ImageView appIcon = (ImageView) root.findViewById(iconIds[y*5+x]);
				if (appIcon != null) {
					// Slots outside the top-left iconsInRow x iconsInRow square are removed from
					// layout; a 4 grid hides the fifth row and fifth column, nine of the 25 views.
					if (y >= iconsInRow || x >= iconsInRow) {
						appIcon.setVisibility(View.GONE);
					}
					else {
						appIcon.setVisibility(View.VISIBLE);
						appIcon.getLayoutParams().width = newIconSize;
						appIcon.getLayoutParams().height = newIconSize;
					}
				}
			}
		}
	}

	/**
	 * Re-layouts Activity's UI according to new parameters
	 * ie. placing the popup window to appear on top of grid cell
	 * that was clicked by user.
	 */
	private void layoutWindow() {
		// ll_window is the popup and ll_zoomActivity the area it is placed in; the area's screen
		// location turns screen coordinates into margins.
		final LinearLayout zoomLayout = (LinearLayout) findViewById(R.id.ll_zoomActivity);
		final RelativeLayout ll = (RelativeLayout) findViewById(R.id.ll_window);
		// Source bounds are the tapped cell's rectangle in screen coordinates when the sender
		// supplied them, and null otherwise.
		final Rect bounds = getIntent().getSourceBounds();
		final int cellPosition = getIntent().getExtras().getInt("svp.taptap.cellposition", 0);
		final int iAppWidgetId = getIntent().getExtras().getInt("svp.taptap.appWidgetId", -2);

		final int[] location = new int[2];
		zoomLayout.getLocationOnScreen(location);

		// populateIcons runs here, after layout, and sets the listeners and images on the icons.
		populateIcons(this, cellPosition, iAppWidgetId);

		findViewById(R.id.titlebar_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				openSettings();
			}
		});
		findViewById(R.id.titlebar_editor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				openEditor();
			}
		});
		findViewById(R.id.titlebar_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				refreshWidget();
			}
		});

		final int w = ll.getWidth();
		final int h = ll.getHeight();

		Rect boundsOfPref = bounds;
		if (boundsOfPref == null) {
			// Without source bounds, the popup centres on ll_zoomActivity itself.
			boundsOfPref = new Rect(location[0], location[1], location[0]+zoomLayout.getWidth(), location[1]+zoomLayout.getHeight());
		}

		// The integer division happens before widening to double, so left 101 and right 300 give
		// 200.
		final double pivotCellX = (boundsOfPref.left + boundsOfPref.right) / 2;
		final double pivotCellY = (boundsOfPref.top + boundsOfPref.bottom) / 2;

		// Converts the centred position into margins relative to the container: pivot 1000, popup
		// width 400 and a container at x 0 give left 800.
		int left = (int) (pivotCellX - w/2.0) - location[0];
		int top = (int) (pivotCellY - h/2.0) - location[1];

		if (left < 0) {
			left = 0;
		}
		if (top < 0) {
			top = 0;
		}

		// The right and bottom clamps run after the zero clamps and win when both apply.
		// Continuing the example with a container 1080 wide, 800 + 400 overflows, so left becomes
		// 680.
		if (left + w > zoomLayout.getWidth()) {
			left = zoomLayout.getWidth() - w;
		}
		if (top + h > zoomLayout.getHeight()) {
			top = zoomLayout.getHeight() - h;
		}

		// The params are cast to LinearLayout.LayoutParams, so ll_window must sit inside a
		// LinearLayout; its margins position it.
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll.getLayoutParams();
		params.setMargins(left, top,
			0, 0);
		ll.setLayoutParams(params);

		// The popup becomes visible only now, already in place, with the appear animation.
		ll.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.appear));
		ll.setVisibility(View.VISIBLE);
	}

	/**
	 * Every screen opened this way receives the current widget id, or -2 if the intent lacks it.
	 */
	private void startActivityOf(final Class<?> cls) {
		final Intent i = new Intent(this, cls);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("svp.taptap.appWidgetId",
				getIntent().getExtras().getInt("svp.taptap.appWidgetId", -2));
		this.startActivity(i);
	}

	private void openSettings() {
		startActivityOf(SettingsActivity.class);
	}

	private void openEditor() {
		startActivityOf(EditorActivity.class);
	}

	/**
	 * Asks TapTapWidget by broadcast to refresh, then closes the popup.
	 */
	private void refreshWidget() {
		final Intent iUpdate = new Intent(this, TapTapWidget.class);
		iUpdate.setAction(TapTapWidget.ACTION_WIDGET_REFRESH);
		this.sendBroadcast(iUpdate);
		closeWithAnimation();
	}
	
	/**
	 * Reads packageName and activityName parameters from database and
	 * populates the icons views in the layout.
	 * 
	 * @param cellPosition
	 */

	private void populateIcons(Context zoomActivity, final int cellPosition, final int iAppWidgetId) {
		// When readConfig for -1 returns null, the database is closed and every TapTapWidget
		// instance is updated through TapTapWidget.updateWidgets. The database is then reopened
		// before this widget's config is read.
		final WidgetDao dao = new WidgetDao(zoomActivity);
		dao.open();
		final WidgetSettings preferences;
		if (AppLayout.readConfig(zoomActivity, -1) == null) {
			dao.close();
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
			int[] allWidgets = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), TapTapWidget.class));
			TapTapWidget.updateWidgets(this, appWidgetManager, allWidgets);
			dao.open();
		}
		preferences = AppLayout.readConfig(zoomActivity, iAppWidgetId);
		// Column and row of the tapped cell: 12 columns and position 27 give x 3, y 2.
		int x = cellPosition % preferences.getColumns();
		int y = cellPosition / preferences.getColumns();
		int shiftUpLeft = 0;
		int shiftDownRight = 0;

		final int iconsInRow = getIconGridSize();

		// x and y become the window's anchor. A 3 grid spans x-1 to x+1, a 4 grid x-1 to x+2 and a
		// 5 grid x-2 to x+2. The edge checks push the anchor inward when the tapped cell sits on
		// an edge.
		if (iconsInRow == 3) {
			shiftUpLeft = 1;
			shiftDownRight = 1;
			if (x == 0) {
				x++;
			}
			if (x == preferences.getColumns()-1) {
				x--;
			}
			if (y == 0) {
				y++;
			}
		}
		else if (iconsInRow == 4) {
			shiftUpLeft = 1;
			shiftDownRight = 2;

			if (x == 0) {
				x++;
			}

			// The checks run in sequence, so with 12 columns both x 11 and x 10 become 9, giving
			// columns 8 to 11.
			if (x == preferences.getColumns()-1) {
				x -= 2;
			}

			if (x == preferences.getColumns()-2) {
				x -= 1;
			}

			if (y == 0) {
				y += 1;
			}
		}
		else {
			shiftUpLeft = 2;
			shiftDownRight = 2;

			// In a 5 grid, x 0 becomes 2 and x 1 becomes 2; the second check cannot fire after the
			// first, since x is then 2.
			if (x == 0) {
				x += 2;
			}
			if (x == 1) {
				x += 1;
			}

			if (x == preferences.getColumns()-1) {
				x -= 2;
			}
			if (x == preferences.getColumns()-2) {
				x -= 1;
			}
			if (y == 0) {
				y += 2;
			}
			if (y == 1) {
				y += 1;
			}
		}
		// If the anchor row is the last page row it moves up one row, whatever the grid size.
		final int pageCount = XorCodec.pageCount(dao.maxPosition(iAppWidgetId), preferences.getColumns());
		if (y == pageCount - 1) {
			y -= 1;
		}
		
		// Position range passed to loadApps: a 3 grid with 12 columns and anchor x 3, y 2 gives 14
		// to 40. Only the grid cells are looked up below, so other positions in the range are
		// ignored.
		final int leftTopPosition = (x - shiftUpLeft) + (y - shiftUpLeft) * preferences.getColumns();
		final int rightBottomPosition = (x + shiftDownRight) + (y + shiftDownRight)* preferences.getColumns();
		
		final List<AppEntry> appsList = dao.loadApps(iAppWidgetId, leftTopPosition, rightBottomPosition);
        dao.close();

		if (preferences != null) {
			// Sorted so the binarySearch below can find entries by position.
			Collections.sort(appsList, AppEntry.BY_POSITION);
			
			final int MAX_ICONS_IN_ACTIVITY = 5;
			// Offset from the anchor to the window's top-left: 1 for 3 and 4 grids and 2 for 5,
			// matching shiftUpLeft.
			int totalShift = 1;
			
			if (iconsInRow == 5) {
				totalShift = 2;
			}

			for (int i = 0; i < iconsInRow; i++) {
				for (int j = 0; j < iconsInRow; j++) {				

					// The slot is cleared first, so a cell with no app keeps no earlier entry.
					shortcuts[i*MAX_ICONS_IN_ACTIVITY+j] = null;

					// Position of grid cell (i, j): with anchor x 3, y 2 and 12 columns, i 0, j 0
					// gives 14.
					final int position = (x - totalShift + j) + (y - totalShift + i) * preferences.getColumns();
					final ImageView appIcon = (ImageView) findViewById(iconIds[i*5+j]);
					final AppEntry probe = new AppEntry();
					probe.setPosition(position);

					if (appIcon != null) {
						// The listeners find the slot at click time by matching the view id
						// against iconIds, so they launch whatever shortcuts holds then; an empty
						// slot does nothing.
						appIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								for (int k = 0; k < iconIds.length; k++) {
									if (iconIds[k] == v.getId()) {
										final AppEntry curEntry = shortcuts[k];
										if (curEntry != null) {
											final Intent intent = new Intent(Intent.ACTION_MAIN);
									        intent.addCategory(Intent.CATEGORY_LAUNCHER);
									        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
									        intent.setComponent(new ComponentName(curEntry.getPackageName(), curEntry.getActivityName()));
									        Log.w("TTT", "StartActivity!");
									        try{
                                                startActivity(intent);
                                            }catch (ActivityNotFoundException e) {
                                                // A missing target activity shows its message
                                                // through showAlert instead of propagating the
                                                // exception.
                                                showAlert(e.getMessage());
                                            }
										}
									}
								}
							}
						});

						appIcon.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(final View v) {
								for (int k = 0; k < iconIds.length; k++) {
									if (iconIds[k] == v.getId()) {
										final AppEntry curEntry = shortcuts[k];

										if (curEntry != null) {
											try {
												// A long press opens the app's system details page,
												// falling back to the general application list when
												// that page cannot be resolved; returning true
												// consumes the long press.
												final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
												intent.setData(Uri.parse("package:" + curEntry.getPackageName()));
												startActivity(intent);
											} catch (final ActivityNotFoundException anfe) {
												final Intent intent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
												startActivity(intent);
											}
										}
									}
								}
								return true;
							}
						});

						final int index = Collections.binarySearch(appsList,
								probe, AppEntry.BY_POSITION);

						if (index >= 0) {
							final AppEntry foundEntry = appsList
									.get(index);
							if (foundEntry != null) {								
								// populate specific ImageView with Activity correspondence
								shortcuts[i*MAX_ICONS_IN_ACTIVITY+j] = foundEntry;
								appIcon.setImageURI(Uri.parse("android.resource://"
										+ foundEntry.getPackageName() + "/"
										+ foundEntry.getIconResource()));
								// Populated icons get full opacity.
								appIcon.setAlpha(1.0f);
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		// Suppresses the system transition so that only the popup's own appear animation runs.
		overridePendingTransition(0, 0);
		super.onStart();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void clearWidgets() {
        // Unless the activity was started with the buy_it_click action, the titlebar warning icon
        // is shown only to non-premium users.
        if (!"svp.taptap.buy_it_click".equals(getIntent().getAction())) {
            ((ImageView) findViewById(R.id.titlebar_warn)).setVisibility(isPremium()? View.GONE : View.VISIBLE);
        }
    }
}

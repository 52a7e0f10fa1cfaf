/*
 * Hosts the widget editor: it reads one widget's settings and app entries, draws them as a grid of
 * icons sized to fit a chart area, and lets the user rearrange them by dragging. loadData fills
 * the shared fields (settings, entries, adapter, rows), and refreshUI then renders from them.
 * Every drag carries the dragged cell's position in its clip label. The drop handlers resolve that
 * position and call moveApp, which stores the swap and then updates the in-memory list. The sort
 * and size dialogs change stored settings or the row count, then reload or redraw through the same
 * two methods.
 */
package app.taptap.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

import svp.taptap.R;
import svp.taptap.TapTapWidget;
import svp.taptap.TapTapWidgetService;
import svp.taptap.storage.AppEntry;
import svp.taptap.storage.AppLayout;
import svp.taptap.storage.WidgetDao;
import svp.taptap.storage.WidgetSettings;

public class EditorFragment extends Fragment
{
	/**
	 * Created again by each loadData, so it always wraps the latest settings and entries.
	 */
	private GridAdapter adapter = null;
	/**
	 * Settings of the edited widget; its column count drives the cell layout, the row minimum and
	 * the drop targets.
	 */
	private WidgetSettings settings = null;
	/**
	 * Kept sorted by position after every load and move, because loadImage and moveApp
	 * binary-search it by position.
	 */
	private List<AppEntry> entries = null;
	/**
	 * Number of rows on screen; -1 until the first loadData, which resets it to requiredRows() on
	 * every load.
	 */
	private int rows = -1;
	// set after a data reload; a drag started before it is cancelled on drop
	boolean needsRefresh = false;
		
	/**
	 * Both dialogs are built once and reused: onPause hides them and onDestroy dismisses them.
	 */
	AlertDialog sortDialog = null;
	SVPNumberPickerDialog sizeDialog = null;

	/**
	 * Does nothing when the view does not exist yet. Otherwise it reloads from storage and
	 * redraws, then sets needsRefresh so that a drag begun on the old data is refused at drop.
	 */
	public void updateAll(final View root)
	{
		Log.w("TTT", "UpdateDataAndUI");
		if (root != null)
		{
			loadData(root);
			refreshUI(root);
			needsRefresh = true;
		}
	}

	public void reloadFromDb()
	{
		Log.w("TTT", "UpdateFromDB");
		updateAll(getView());
		Toast.makeText(getActivity(), R.string.editor_dbupdate, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        Log.w("TTT", "fragment-onCreate");
	}

	/**
	 * loadData must run before setupViews, because setupViews attaches the adapter that loadData
	 * creates.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

        Log.w("TTT", "fragment-onCreateView");
		
		final View root = inflater.inflate(R.layout.activity_main, container, false);
		
		loadData(root);
		
		setupViews(root);
		
		// refreshUI sizes cells from the chart's measured width and height, which are still zero
		// at this point, so the first redraw waits for the first layout pass.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				// The listener removes itself at once, so it fires only for the first layout; the
				// older removal method is used below API 16.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
				{
					root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				else
				{
					root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				
				refreshUI(getView());
			}
		});

		return root;
	}
	
	/**
	 * Finds the entry at a cell position and shows its icon, or a placeholder when the cell is
	 * empty. For example, if no entry has position 5, cell 5 gets the placeholder and the tag 5.
	 * Either way the tag holds the cell position, and the drop handlers read it to find source and
	 * target.
	 */
	private void loadImage(ImageView iv, List<AppEntry> appList, int position)
	{
		boolean applied = false;
		if (appList != null)
		{
			AppEntry dummy = new AppEntry();
			dummy.setPosition(position);
			// Binary search needs appList to be sorted in BY_POSITION order; a negative result
			// means no entry holds this position.
			int idx = Collections.binarySearch(appList, dummy, AppEntry.BY_POSITION);
			if (idx >= 0)
			{
				AppEntry e = appList.get(idx);
				if (e != null)
				{
					applied = true;
					// An android.resource URI loads the icon by resource id from the app's own
					// package.
					iv.setImageURI(Uri.parse("android.resource://" + e.getPackageName() + "/" + e.getIconResource()));
					iv.setTag(e.getPosition());
				}
			}
		}
		if (!applied)
		{
			iv.setImageResource(R.drawable.ic_action_settings_transparent);
			iv.setTag(position);
		}
	}
	
	/**
	 * Swaps the contents of two cell positions, where either cell may be empty. The change is
	 * stored first; the in-memory list is changed only if the store succeeds. With entries at 2
	 * and 7, moveApp(2, 7) gives them positions 7 and 2. With cell 9 empty, moveApp(2, 9) only
	 * moves the entry at 2 to 9. Nothing happens when the fragment has no activity.
	 */
	public void moveApp(int pos1, int pos2)
	{
		Log.w("TTT", "MoveApp " + pos1 + " " + pos2);

		// Sorted first so that the binary searches below can find entries by position.
		Collections.sort(entries);

		AppEntry dummy = new AppEntry();
		dummy.setPosition(pos1);
		AppEntry dummy2 = new AppEntry();
		dummy2.setPosition(pos2);		
		int idx1 = Collections.binarySearch(entries, dummy, AppEntry.BY_POSITION);
		int idx2 = Collections.binarySearch(entries, dummy2, AppEntry.BY_POSITION);
		
		Activity act = getActivity();
		
		if (act != null)
		{
	        Context applicationContext = act.getApplicationContext();
	        WidgetDao dao = new WidgetDao(applicationContext);
	        dao.open();
	
	        AppEntry entry1 = (idx1 >= 0 ? entries.get(idx1) : null);
	        AppEntry entry2 = (idx2 >= 0 ? entries.get(idx2) : null);

	        // The DAO is opened just for this call and closed right after the swap.
	        boolean swapped = AppLayout.swapApps(applicationContext, dao, settings.getWidgetId(), entry1, pos1, entry2, pos2);
	        dao.close();

	        if (swapped)
	        {
				((EditorActivity)act).onWidgetChanged(settings.getWidgetId());
	        	if (idx1 >= 0 && idx2 >= 0)
	        	{
					entries.get(idx1).setPosition(pos2);
					entries.get(idx2).setPosition(pos1);
	        	}
	        	else if (idx1 >= 0)
	        	{
					entries.get(idx1).setPosition(pos2);
	        	}
	        	else if (idx2 >= 0)
	        	{
					entries.get(idx2).setPosition(pos1);
	        	}
	        	Collections.sort(entries);
	
	        	adapter.setData(settings, entries);
	        	refreshUI(getView());
	        }
	        else
	        {
	        	// When the stored swap fails, the list is reloaded from storage so that the screen
	        	// matches what was saved.
	        	loadData(getView());
	        	refreshUI(getView());
	        }
		}
	}
	
	/**
	 * Wires three drag sources and two drop paths. A long press on the chart or on a grid item
	 * starts a drag whose clip label is the source cell's position. Drops on the grid or its empty
	 * view move the app in front of all others, and drops elsewhere on the root swap with the icon
	 * under the finger.
	 */
	public void setupViews(final View root)
	{	
	    final GridView gridview = (GridView) root.findViewById(R.id.gridView);
	    gridview.setEmptyView(root.findViewById(R.id.gridViewEmpty));
	    gridview.setAdapter(adapter);
	    
	    final InteractiveLineGraphView chartView = (InteractiveLineGraphView) root.findViewById(R.id.chart);
	    final LinearLayout imagesWrap = (LinearLayout) root.findViewById(R.id.allImagesWrap);
		
		setupOptionButtons(root);
	    
	    chartView.setLongPressListener
	    (
	    	new LongPressListener()
	    	{
				@Override
				public void onLongPress(MotionEvent event)
				{
					// The event gives raw screen coordinates, which findImageAt compares with the
					// on-screen bounds of each icon.
					ImageView found = findImageAt(imagesWrap, event.getRawX(), event.getRawY(), imagesWrap.getScaleX());
					if (found != null)
				    {
						ClipData cd = ClipData.newPlainText(found.getTag().toString(), found.getTag().toString());
						// Cleared at drag start so that the drop is accepted unless a reload
						// happens during the drag.
						needsRefresh = false;
						// The shadow is scaled by the same factor as the icon wrapper, so it
						// matches the size of the icon on screen.
						root.startDrag(cd, new ScaledDragShadowBuilder(found, imagesWrap.getScaleX()), null, 0);
				    }
				    else
				    {
				    	Log.w("TTT", "notFound");
				    }						
				}
	    	}
	    );
	    
	    // Returning true for ACTION_DRAG_STARTED is what makes the platform deliver the later drag
	    // events, including the drop, to this view.
	    View.OnDragListener dropListener = new View.OnDragListener()
	    	{
				@Override
				public boolean onDrag(View v, DragEvent event)
				{
					switch (event.getAction())
			        {
			            case DragEvent.ACTION_DRAG_STARTED:
			            {
	
			            }
			            break;
			            
			            case DragEvent.ACTION_DRAG_ENTERED:
			            {
	
			            }
			            break;
	
			            case DragEvent.ACTION_DRAG_EXITED:
			            {
	
			            }
			            break;
	
			            case DragEvent.ACTION_DROP:
			            {
			            	Log.w("TTT", "DropHERE");
			            	if (!needsRefresh)
			            	{
				            	EditorActivity act = null;
				            	if (getActivity() != null && getActivity() instanceof EditorActivity)
				            	{
				            		act = (EditorActivity) getActivity();
				            	}
				            	
				            	if (act != null)
				            	{
					            	// Each move needs either the unlocked state or at least one
					            	// remaining action; otherwise the unlock dialog is shown
					            	// instead.
					            	if (act.isUnlocked() || act.getRemainingActions() >= 1)
					            	{
						            	
						            	String dragData = event.getClipData().getDescription().getLabel().toString();
	
						            	for (int i = 0; i < entries.size(); i++)
						            	{
							                if (String.valueOf(entries.get(i).getPosition()).equals(dragData))
												{
													// dropped outside the grid: move in front of the first entry
													Collections.sort(entries);
													// The target is one below the lowest position, or -1
													// when no position is negative. For example, if the
													// first entry sits at -3, the dragged app moves to
													// -4.
													int toIndex = (entries.size() > 0 && entries.get(0).getPosition() < 0 ? entries.get(0).getPosition() : 0);
													moveApp(entries.get(i).getPosition(), toIndex - 1);
													break;
												}
						            	}
					            	}
					            	else
					            	{
					            		act.showUnlockDialog();
					            	}
				            	}
			            	}
			            	else
			            	{
			            		if (getActivity() != null)
			            		{
			            			Toast.makeText(getActivity(), R.string.editor_dragndrop_cancelled, Toast.LENGTH_SHORT).show();
			            		}
			            	}
			            }
			            
			            default:
			            {
			            	
			            }
			        }
			        
			        return true;
				}
	    	};

		root.findViewById(R.id.gridViewEmpty).setOnDragListener(dropListener);
		gridview.setOnDragListener(dropListener);
	    
	    // Grid items carry the same position tags, so grid drags and chart drags reach the same
	    // drop handlers; the shadow is not scaled here.
	    gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View iv, int pos, long id)
			{	    		    		
			    if (iv != null)
			    {
			    	ClipData cd = ClipData.newPlainText(iv.getTag().toString(), iv.getTag().toString());
					needsRefresh  = false;
				    root.startDrag(cd, new ScaledDragShadowBuilder(iv, 1.0f), null, 0);
			    }
				
				// Returning false reports the long click as not consumed.
				return false;
			}
	    });
	    
        View.OnDragListener rootDragListener=new View.OnDragListener()
        {
            
            @Override
            public boolean onDrag(View v, DragEvent event)
            {
                switch(event.getAction())
                {
                    // Clears any highlight left over from an earlier drag.
                    case DragEvent.ACTION_DRAG_STARTED:{
                    	chartView.clearHighlight();
                        
                        break;
                    }
                    case DragEvent.ACTION_DRAG_ENTERED:{
                    
                        break;
                    }
                    case DragEvent.ACTION_DRAG_EXITED:{
                    
                        break;
                    }
                    // The drag point is in root coordinates. It is compared with the chart's
                    // bounds to find the band segment under it; that segment is highlighted only
                    // when highlighting is enabled, and the highlight is cleared when the point is
                    // over no segment.
                    case DragEvent.ACTION_DRAG_LOCATION:{
                        Point point=new Point();
                        point.x=(int)event.getX();
                        point.y=(int)event.getY();
                        Rect rect=new Rect(chartView.getLeft(),chartView.getTop(),chartView.getRight(),chartView.getBottom());
                        InteractiveLineGraphView.Segment segment = InteractiveLineGraphView.getSegmentAt(point, rect, InteractiveLineGraphView.BAND);
                        if (chartView.isHighlightEnabled() && segment != InteractiveLineGraphView.Segment.None)
                        {
                            chartView.highlightSegment(segment);
                        }
                        
                        if (segment == InteractiveLineGraphView.Segment.None)
                        {
                        	chartView.clearHighlight();
                        }
                        break;
                    }
                    case DragEvent.ACTION_DROP:
                        Log.w("TTT", "ACTION_DROP");
		            	if (!needsRefresh)
		            	{
			            	
			            	EditorActivity act = null;
			            	if (getActivity() != null && getActivity() instanceof EditorActivity)
			            	{
			            		act = (EditorActivity) getActivity();
			            	}
			            	
			            	if (act != null)
			            	{
				            	if (act.isUnlocked() || act.getRemainingActions() >= 1)
				            	{
					            	// The label holds the position of the cell where the drag
					            	// started, as set by the long-press handlers.
					            	String dragData = event.getClipData().getDescription().getLabel().toString();

				            		for (int i = 0; i < entries.size(); i++)
					            	{
					                	if (String.valueOf(entries.get(i).getPosition()).equals(dragData))
					                	{
					                		Log.w("TTT", "POS1 found");
											int pos1 = entries.get(i).getPosition();

											int[] location = new int[2];
											root.getLocationOnScreen(location);
											// Adds the root's screen offset to the drop point,
											// which is relative to the root, because findImageAt
											// works in screen coordinates. For example, a root at
											// (0, 96) and a drop at (120, 300) give (120, 396).
											float dropScreenX = location[0] + event.getX();
											float dropScreenY = location[1] + event.getY();

											ImageView iv = findImageAt(imagesWrap, dropScreenX, dropScreenY, imagesWrap.getScaleX());

											if (iv != null)
											{
	                    						Log.w("TTT", "iv != null");
												String tag = iv.getTag().toString();
												if (tag.isEmpty())
												{
													Log.w("TTT", "Tag is empty");
													// This break leaves the loop over entries, so an
													// empty tag ends the drop without a move.
													break;
												}
				        						int pos2 = -1;
												
												boolean found = false;
											    // If the target tag matches an occupied position,
											    // the two apps swap.
											    for (int k = 0; k < entries.size(); k++)
											    {
											    	if (String.valueOf(entries.get(k).getPosition()).equals(tag))
											    	{
						                        		Log.w("TTT", "POS2 found");
														found = true;
														pos2 = entries.get(k).getPosition();
														moveApp(pos1, pos2);
														break;
											    	}
											    }
				                        		
												if (!found)
												{
													// empty cell: its tag holds the cell position
													Log.w("TTT", "Tag = " + tag);
													// An unparsable tag becomes -1, which skips the
													// move.
													try
													{
														pos2 = Integer.parseInt(tag);
													}
													catch (NumberFormatException nfe)
													{
														pos2 = -1;
													}
													
													if (pos2 != -1)
													{
														moveApp(pos1, pos2);
													}
												}
												
												// Stops scanning once the dragged entry is handled,
												// whether or not an icon was under the drop point.
												break;
											}
					            	    }
					                }
				            	}
				            	else
				            	{
				            		act.showUnlockDialog();
				            	}
			            	}
		            	}
		            	else
		            	{
		            		if (getActivity() != null)
		            		{
		            			Toast.makeText(getActivity(), R.string.editor_dragndrop_cancelled, Toast.LENGTH_SHORT).show();
		            		}
		            	}
		            	break;
                    case DragEvent.ACTION_DRAG_ENDED:{
                        
                        break;
                    }
                
                }
                return true;
            }
            
        };
        root.setOnDragListener(rootDragListener);
	}
	
	/**
	 * Rows needed to reach the highest position. With 4 columns, maxPos 8 and maxPos 9 both give
	 * 3 rows (8/4+1, 9/4+1). No entries gives 1. Negative positions are not counted. Columns must
	 * be nonzero.
	 */
	private int requiredRows()
	{
		int maxPos = 0;
		for (int i = 0; i < entries.size(); i++)
		{
			if (entries.get(i).getPosition() > maxPos)
			{
				maxPos = entries.get(i).getPosition();
			}
		}

		return (maxPos / settings.getColumns()) + 1;
	}

	/**
	 * Each option row has title, icon and summary children. The rows and columns options open the
	 * same size dialog with a flag, and the sorting option opens the sort dialog.
	 */
	private void setupOptionButtons(View root)
	{
		if (root != null)
		{
			View v;
			TextView tv;
			ImageView iv;
			
			v = root.findViewById(R.id.rows);
			v.setOnClickListener
			(
		    	new View.OnClickListener()
		    	{
					
					@Override
					public void onClick(View arg0)
					{
						showSizeDialog(true);
						
					}
				}
			);
			v = root.findViewById(R.id.columns);
			v.setOnClickListener
			(
		    	new View.OnClickListener()
		    	{
					
					@Override
					public void onClick(View arg0)
					{
						showSizeDialog(false);
						
					}
				}
			);
			v = root.findViewById(R.id.sorting);
			v.setOnClickListener
			(
		    	new View.OnClickListener()
		    	{
					
					@Override
					public void onClick(View arg0)
					{
						showSortDialog();
						
					}
				}
			);
			
			tv = (TextView) root.findViewById(R.id.rows).findViewById(R.id.title);
			tv.setText(R.string.pref_rows_title);
			iv = (ImageView) root.findViewById(R.id.rows).findViewById(R.id.icon);
			iv.setImageResource(R.drawable.ic_action_action_view_stream);
			tv = (TextView) root.findViewById(R.id.columns).findViewById(R.id.title);
			tv.setText(R.string.pref_columns_title);
			iv = (ImageView) root.findViewById(R.id.columns).findViewById(R.id.icon);
			iv.setImageResource(R.drawable.ic_action_action_view_column);
			tv = (TextView) root.findViewById(R.id.sorting).findViewById(R.id.title);
			tv.setText(R.string.sorting_title);
		}
	}
		
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Reloads every time the fragment is resumed, so changes stored while it was paused show
		// up, and any pending drag is refused.
		updateAll(getView());
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		if (sizeDialog != null)
		{
			// Hiding keeps the dialog objects so that they can be shown again after resume.
			sizeDialog.hide();
		}
		if (sortDialog != null)
		{
			sortDialog.hide();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Dismissed here, so their windows don't outlive the activity.
		if (sizeDialog != null)
		{
			sizeDialog.dismiss();
		}
		if (sortDialog != null)
		{
			sortDialog.dismiss();
		}
	}
	
	/**
	 * A dialog that is already showing is left as it is. The sort is applied only when the
	 * positive button is pressed.
	 */
	public void showSortDialog()
	{
		if (sortDialog == null || !sortDialog.isShowing())
		{
		    if (sortDialog == null)
		    {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    	
		        builder.setTitle(R.string.sorting_title)
		        		.setSingleChoiceItems(R.array.sorting_array, 0, null)
			               .setPositiveButton(R.string.sorting_sort, new DialogInterface.OnClickListener()
		               {
		                   public void onClick(DialogInterface dialog, int id)
		                   {
			            	   EditorActivity act = null;
			            	   if (getActivity() != null && getActivity() instanceof EditorActivity)
			            	   {
			            		   act = (EditorActivity) getActivity();
			            	   }
			            	   if (act != null)
			            	   {
				            	   if (act.isUnlocked() || act.getRemainingActions() >= 1)
				            	   {
					                   Context ctx = act.getApplicationContext();
					                   WidgetDao dao = new WidgetDao(ctx);
					                   dao.open();
					                   // Indexes 0, 1 and 2 follow the order of the sorting array
					                   // and map to install time, A to Z and Z to A. Any other
					                   // index applies no sort, but the widget is still notified
					                   // and the data reloaded.
					                   int which = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
				            		   if (which == 0)
				            		   {
				            			   AppLayout.applySortOrder(ctx, dao, settings.getWidgetId(), AppLayout.SortOrder.INSTALL_TIME);
				            		   }
				            		   else if (which == 1)
				            		   {
				            			   AppLayout.applySortOrder(ctx, dao, settings.getWidgetId(), AppLayout.SortOrder.ALPHABETICAL_AZ);
				            		   }
				            		   else if (which == 2)
				            		   {
				            			   AppLayout.applySortOrder(ctx, dao, settings.getWidgetId(), AppLayout.SortOrder.ALPHABETICAL_ZA);
				            		   }
				            		   dao.close();
					                   
										((EditorActivity)getActivity()).onWidgetChanged(settings.getWidgetId());
	
										// The sort rewrites positions in storage, so the list is
										// read back from storage rather than reordered in memory.
										loadData(getView());
										refreshUI(getView());
				            	   }
				            	   else
				            	   {
				            		   act.showUnlockDialog();
				            	   }
			            	   }
		                   }
		               })
		               .setNegativeButton(android.R.string.cancel, null);
		    	sortDialog = builder.create();
		    }
	        
	        sortDialog.show();
		}
	}
	
	/**
	 * One dialog serves both sizes. Each call sets its title, range and OK listener for the size
	 * chosen; the OK listener is replaced on every call so that it matches the current mode.
	 */
	public void showSizeDialog(final boolean isRows)
	{
		if (sizeDialog == null || !sizeDialog.isShowing())
		{
		    if (sizeDialog == null)
		    {
			    sizeDialog = new SVPNumberPickerDialog(getActivity());
		    }
		    
		    sizeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	        sizeDialog.setTitle((isRows ? R.string.pref_rows_title : R.string.pref_columns_title));
	        
	        // With 4 columns and a highest position of 9, the picker starts at 9/4+1 = 3 rows.
	        int minRows = requiredRows();
	        
	        if (isRows)
	        {
	        	sizeDialog.getNumberPicker().setMinValue(minRows);
	        	sizeDialog.getNumberPicker().setMaxValue(50);
	        	sizeDialog.getNumberPicker().setValue(rows);
	        	sizeDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						SVPNumberPickerDialog pickerDialog = (SVPNumberPickerDialog) dialog;
						int minRows = requiredRows();
						// The minimum is checked again on OK, and the row count is only kept in
						// memory, so the next loadData resets it.
						rows = Math.max(pickerDialog.getNumberPicker().getValue(), minRows);
						
						refreshUI(getView());

					}
	        	});
	        }
	        else
	        {
	        	// The maximum of 30 matches the 30 cell views that refreshUI loops over in each
	        	// row.
	        	sizeDialog.getNumberPicker().setMinValue(3);
	        	sizeDialog.getNumberPicker().setMaxValue(30);
	        	sizeDialog.getNumberPicker().setValue(settings.getColumns());
	        	sizeDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						SVPNumberPickerDialog pickerDialog = (SVPNumberPickerDialog) dialog;
						settings.setColumns(pickerDialog.getNumberPicker().getValue());
						// Unlike rows, the column count is saved along with the zoom flag, and the
						// widget is told that it changed.
						AppLayout.saveConfig(getActivity(), settings.getWidgetId(), settings.getColumns(), settings.isUseZoom());
						((EditorActivity)getActivity()).onWidgetChanged(settings.getWidgetId());
										
						// Fewer columns can need more rows: with positions up to 9, going from 4
						// to 3 columns raises the minimum from 3 to 4 rows.
						int minRows = requiredRows();
						if (rows < minRows)
						{
							rows = minRows;
						}

						adapter.setData(settings, entries);
						refreshUI(getView());
					}
	        	});
	        }
	        sizeDialog.getNumberPicker().setWrapSelectorWheel(false);
		    
		    sizeDialog.show();
		}
	}
	
	/**
	 * Shows the current row and column counts under their option titles.
	 */
	private void updateSummaries()
	{
		View root = getView();
		
		if (root != null)
		{
			View v;
			TextView tv;
			v = root.findViewById(R.id.rows);
			tv = (TextView) v.findViewById(R.id.summary);
			tv.setText(String.valueOf(rows));
			v = root.findViewById(R.id.columns);
			tv = (TextView) v.findViewById(R.id.summary);
			tv.setText(String.valueOf(settings.getColumns()));
		}
	}

	/**
	 * Fits rows times columns square cells into the chart area and fills one row layout per row.
	 * Row views are reused and only the missing ones are inflated. Rows beyond the count are
	 * removed.
	 */
	public void refreshUI(View root)
	{
		Log.w("TTT", "refreshUI");
		
    	Activity act = getActivity();
    	if (act == null)
    	{
    		Log.w("TTT", "activity is null");
    	}
		
	    final GridView gridview = (GridView) getView().findViewById(R.id.gridView);
	    gridview.setAdapter(adapter);

	    InteractiveLineGraphView chartView = (InteractiveLineGraphView) root.findViewById(R.id.chart);
	    int chartTotalWidth = chartView.getWidth() - (chartView.getPaddingRight() + chartView.getPaddingLeft());
	    int chartTotalHeight = chartView.getHeight() - (chartView.getPaddingTop() + chartView.getPaddingBottom());
	    double chartCellSize = (double)chartTotalWidth / (double)settings.getColumns();
	    double chartCellSizeY = (double)chartTotalHeight / (double)rows;
	    // The smaller of the width per column and the height per row becomes the cell size, so
	    // that the cells fit both ways. For example, an inner area of 600 by 400 with 4 columns
	    // and 5 rows gives 150 and 80, so 80 is used and the wrapper is 320 by 400.
	    if (!(chartCellSize < chartCellSizeY))
	    {
	    	chartCellSize = chartCellSizeY;
	    }
		int totalChartWidth = (int) Math.floor(settings.getColumns() * chartCellSize);
		int totalChartHeight = (int) Math.floor(rows * chartCellSize);
		LinearLayout imagesWrap = (LinearLayout) root.findViewById(R.id.allImagesWrap);
		imagesWrap.setLayoutParams(new RelativeLayout.LayoutParams(totalChartWidth, totalChartHeight));
	   	chartView.setContentSize(totalChartWidth, totalChartHeight, imagesWrap.getScaleX());
	    
    	LayoutInflater inflater = act.getLayoutInflater();
    	
    	for (int row = 0; row < rows; row++)
    	{
    		View listRow;
    		if (row >= imagesWrap.getChildCount())
    		{
    			listRow = inflater.inflate(R.layout.taptap_listview_row, null, false);
    		}
    		else
    		{
    			listRow = imagesWrap.getChildAt(row);
    		}
    		// Each row layout holds 30 cells, identified by TapTapWidgetService.cellIds; cells
    		// past the column count are hidden rather than removed.
    		for (int col = 0; col < 30; col++)
    		{
    			ImageView imgView = (ImageView) listRow.findViewById(TapTapWidgetService.cellIds[col]);
    			if (col >= settings.getColumns())
    			{
    				imgView.setVisibility(View.GONE);
    			}
    			else
    			{
    				imgView.setVisibility(View.VISIBLE);
    				// Cells are numbered row by row: with 4 columns, row 2 column 1 is position 9.
    				loadImage(imgView, entries, row * settings.getColumns() + col);
    			}
    		}

    		// A newly inflated row is added only after its cells are filled.
    		if (row >= imagesWrap.getChildCount())
    		{
    			imagesWrap.addView(listRow);
    		}
    	}
    	while (imagesWrap.getChildCount() > rows)
    	{
    		imagesWrap.removeViewAt(imagesWrap.getChildCount() - 1);
    	}

	    updateSummaries();
	}
	
	/**
	 * Reads settings and entries for the widget id given in the fragment arguments (-2 when
	 * absent). It then sorts the entries, rebuilds the adapter and resets rows to the minimum.
	 */
	public void loadData(View root)
	{
    	Activity act = getActivity();
    	if (act == null)
    	{
    		Log.w("TTT", "activity is null");
    	}

    	Context ctx = act.getApplicationContext();
        WidgetDao dao = new WidgetDao(ctx);
        dao.open();
        
        // no default configuration yet: let the widget provider create it
        WidgetSettings tempSettings = AppLayout.readConfig(ctx, -1);
        if (tempSettings == null)
        {
        	// The DAO is closed while the widgets update and is opened again afterwards for the
        	// entry load.
        	dao.close();
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(act.getApplication());
			ComponentName provider = new ComponentName(act.getApplication(), TapTapWidget.class);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);
        	TapTapWidget.updateWidgets(ctx, appWidgetManager, appWidgetIds);
        	dao.open();
        }
        
        int widgetId = getArguments().getInt("svp.taptap.appWidgetId", -2);
        settings = AppLayout.readConfig(ctx, widgetId);
        entries = dao.loadAppsForWidget(widgetId);
        dao.close();

        Collections.sort(entries);

        adapter = new GridAdapter(root.getContext(), settings, entries);
        
        rows = requiredRows();
	}
	
	/**
	 * Tests whether a screen point lies strictly inside a view. Both width and height are
	 * multiplied by scaleX. For example, a view at (100, 200) of size 50 by 50 with scale 2 covers
	 * x from 100 to 200 and y from 200 to 300, edges excluded.
	 */
	public static boolean isPointInView(float x, float y, View child, float scaleX)
	{
	    int[] viewLocationOnScreen = new int[2];
	    child.getLocationOnScreen(viewLocationOnScreen);
	    int viewLeftBound = viewLocationOnScreen[0];
	    int viewTopBound = viewLocationOnScreen[1];
	    return x > viewLeftBound && x < viewLeftBound + (child.getWidth() * scaleX)
	            && y > viewTopBound && y < viewTopBound + (child.getHeight() * scaleX);
	}

	// searches the row layouts for the icon under the given screen point;
	// the first cell of each row wraps its icon in a FrameLayout
	private ImageView findImageAt(View view, float x, float y, float scaleX)
	{
	    // Only two levels are searched, the rows and then their cells, and the first icon found in
	    // row order is returned.
	    if (view instanceof ViewGroup)
	    {
	        ViewGroup viewGroup = (ViewGroup) view;
	        for (int i = 0; i < viewGroup.getChildCount(); i++)
	        {
	            View childView = viewGroup.getChildAt(i);
	            if (childView instanceof ViewGroup)
	            {
	            	for (int j = 0; j < ((ViewGroup)childView).getChildCount(); j++)
	            	{
	                    View cV = ((ViewGroup)childView).getChildAt(j);
	                    if (j == 0)
	                    {
		            		// A first child that is not a FrameLayout throws a ClassCastException.
		            		cV = ((FrameLayout)((ViewGroup)childView).getChildAt(0)).getChildAt(0);
	                    }
	                    
	                    if (cV instanceof ImageView)
	                    {
	                		if (isPointInView(x, y, cV, scaleX))
	                    	{
		                    	return (ImageView)cV;
	                    	}
	                    }
	            	}
	            }
	        }
	    }
	    
	    return null;
	}
}

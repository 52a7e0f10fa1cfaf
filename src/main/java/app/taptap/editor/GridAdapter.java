/*
 * Supplies a GridView with the apps hidden from a widget's layout. setData keeps only the entries
 * at a negative position and refreshes the grid. getView draws each one as a square icon loaded
 * from its own package's resources, and tags the view with its layout position so a drag can carry
 * it.
 */
package app.taptap.editor;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import svp.taptap.storage.AppEntry;
import svp.taptap.storage.WidgetSettings;

/**
 * The grid of hidden apps: those at a negative position. Each item's tag is its position, which a
 * drag from the grid carries.
 */
public class GridAdapter extends BaseAdapter
{
	private final Context context;
	private List<AppEntry> hidden = new ArrayList<AppEntry>();

	public GridAdapter(Context context, WidgetSettings settings, List<AppEntry> entries)
	{
		this.context = context;
		setData(settings, entries);
	}

	public void setData(WidgetSettings settings, List<AppEntry> entries)
	{
		// Builds a new list on each call, so no earlier entry lingers; the order follows the given
		// entries.
		hidden = new ArrayList<AppEntry>();
		for (int i = 0; i < entries.size(); i++)
		{
			if (entries.get(i).getPosition() < 0)
			{
				hidden.add(entries.get(i));
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return hidden.size();
	}

	@Override
	public Object getItem(int position)
	{
		return hidden.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// This is the index in the hidden list; the app's layout position lives in the view's tag
		// instead.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView iv = (convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context));
		// Cells are square and as wide as the grid's columns, so the parent must be a GridView.
		int size = ((GridView) parent).getColumnWidth();
		iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
		AppEntry e = hidden.get(position);
		iv.setImageURI(Uri.parse("android.resource://" + e.getPackageName() + "/" + e.getIconResource()));
		iv.setTag(e.getPosition());
		return iv;
	}
}

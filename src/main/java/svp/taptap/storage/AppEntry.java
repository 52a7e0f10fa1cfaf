/*
 * Holds one app shortcut in a widget layout: package and activity names, the owning widget, a grid
 * position, an icon resource and a row id. Entries order naturally by position, and BY_POSITION
 * does the same, while BY_NAME orders by package and then activity. AppLayout sorts with these to
 * run binary searches and treats a negative position as a hidden app.
 */
package svp.taptap.storage;

import java.util.Comparator;

/**
 * Represents app entity for Storage
 *
 */

public class AppEntry implements Comparable<AppEntry> {
	/**
	 * Only written, never read back here.
	 */
	private long rowId;
	private String packageName;
	private String activityName;
	private int position;
	private int widgetId;
	private int iconResource;

	public static Comparator<AppEntry> BY_NAME = new Comparator<AppEntry>() {
		@Override
		public int compare(AppEntry obj1, AppEntry obj2) {
			return compareByName(obj1, obj2);
		}

		public int compareByName(AppEntry o1, AppEntry o2) {
			// Ties on package fall back to activity name, so two activities of one package stay
			// distinct; a null name makes compareTo throw.
			int res = o1.getPackageName().compareTo(o2.getPackageName());
			if (res == 0) {
				res = o1.getActivityName().compareTo(o2.getActivityName());
			}
			return res;
		}
	};

	public static Comparator<AppEntry> BY_POSITION = new Comparator<AppEntry>() {
		@Override
		public int compare(AppEntry obj1, AppEntry obj2) {
			return compareByPosition(obj1, obj2);
		}

		public int compareByPosition(AppEntry o1, AppEntry o2) {
			// Example: positions 3 and 5 give -2, so 3 sorts first; hidden negative positions sort
			// ahead of all visible ones.
			return o1.getPosition() - o2.getPosition();
		}
	};

	@Override
	public int compareTo(AppEntry another) {
		return this.comparePosition(another);
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getIconResource() {
		return iconResource;
	}

	public void setIconResource(int iconResource) {
		this.iconResource = iconResource;
	}

	/**
	 * Plain concatenation with no separator; syncApps compares these keys while the lists are
	 * sorted by BY_NAME.
	 */
	public String getKey() {
		return packageName + activityName;
	}

	public int getWidgetId() {
		return widgetId;
	}

	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}

	/**
	 * Compares objects by position
	 */

	public int comparePosition(AppEntry o) {
		return this.getPosition() - o.getPosition();
	}
}

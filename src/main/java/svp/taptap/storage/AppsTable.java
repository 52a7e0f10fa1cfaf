package svp.taptap.storage;

import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import svp.taptap.MyApplication;
import svp.taptap.TapTapWidget;

/**
 * Schema for the apps table: one row per app per widget. Widget id -1 holds the default layout.
 */
public class AppsTable {

	public static void createTable(SQLiteDatabase db) {
		db.execSQL("create table apps(" + "_id integer primary key autoincrement, "
				+ "package text not null, " + "activity text not null," + "position integer not null,"
				+ "widgetid integer," + "iconresource integer not null" + ");");
	}

	/**
	 * Versions 1 and 2 are migrated and keep their rows. Version 3 is left unchanged. Any other
	 * version drops the table and recreates it, losing every row.
	 */
	public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(AppsTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");

		switch (oldVersion) {

		case 1:
		case 2:
			// if db version before than 3, the only column that we added on
			// version 3 - iconresource
			// we just add this column to db and not going
			// to create it from scratch

			// iconresoure cannot be null so set its default value to 0

			String CMD_ALTER_3 = "ALTER TABLE apps ADD COLUMN iconresource integer not null default 0;";
			// The default 0 is required because existing rows receive a NOT NULL column.
			database.execSQL(CMD_ALTER_3);

			List<ResolveInfo> resolveInfos = TapTapWidget.getInstalledApps(MyApplication.getInstance()
					.getApplicationContext());

			List<AppEntry> currentApps = WidgetDao.loadAllApps(database);

			// binarySearch below needs the list sorted with the same comparator.
			Collections.sort(currentApps, AppEntry.BY_NAME);

			// find all matches in filtered by package resource and update apps
			for (int i = 0; i < resolveInfos.size(); i++) {

				// find index of this package+activityname in saved apps
				AppEntry keyEntry = new AppEntry();
				keyEntry.setPackageName(resolveInfos.get(i).activityInfo.applicationInfo.packageName);
				keyEntry.setActivityName(resolveInfos.get(i).activityInfo.name);
				keyEntry.setIconResource(resolveInfos.get(i).activityInfo.getIconResource());

				int iconResource = resolveInfos.get(i).activityInfo.getIconResource();

				int index = Collections.binarySearch(currentApps, keyEntry, AppEntry.BY_NAME);

				if (index >= 0) {

					// The same app can appear once per widget, and binarySearch returns any one
					// match. Scanning both ways updates every copy.
					int counter = index;
					// Iterate in both directions
					while (counter >= 0
							&& currentApps.get(counter).getKey().equals(keyEntry.getKey())) {
						currentApps.get(counter).setIconResource(iconResource);
						counter--;
					}

					counter = index + 1;
					while (counter < currentApps.size()
							&& currentApps.get(counter).getKey().equals(keyEntry.getKey())) {
						currentApps.get(counter).setIconResource(iconResource);
						counter++;
					}
				}

			}

			// clear apps
			database.delete("apps", null, null);
			// insert with iconresoure
			WidgetDao.insertApps(database, currentApps);

			break;
		case 3:
			// already up to date
			break;
		default:
			// for default just create table from scratch
			database.execSQL("DROP TABLE IF EXISTS apps");
			createTable(database);
			break;

		}

	}
}

/*
 * Opens the single shared SQLite database taptap.db at schema version 4, and creates or upgrades
 * the apps and widgets tables through AppsTable and DatabaseSchema.
 */
package svp.taptap.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance = null;

    /**
     * Synchronized so that concurrent first calls build only one instance; the instance keeps the
     * application context, not the caller's.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }

        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, "taptap.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AppsTable.createTable(db);
        DatabaseSchema.createWidgetTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppsTable.upgradeTable(db, oldVersion, newVersion);
        DatabaseSchema.upgradeTables(db, oldVersion, newVersion);
    }
}

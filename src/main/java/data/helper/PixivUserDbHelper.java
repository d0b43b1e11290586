/*
 * Opens and manages the SQLite database that holds user rows. Android calls onCreate the first
 * time the database is opened. It builds the table with SQL_CREATE_ENTRIES, whose column names all
 * come from PixivUserStorage. Any change of DATABASE_VERSION, upward or downward, runs
 * SQL_DELETE_ENTRIES and then onCreate, so every stored row is discarded and the table is rebuilt
 * empty.
 */
package data.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import data.PixivUserStorage;

public class PixivUserDbHelper extends SQLiteOpenHelper {

    /**
     * Changing this value makes existing installs go through onUpgrade or onDowngrade on next
     * open, which wipes the table.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "PixivUser.db";

    /**
     * The _ID column is declared INTEGER PRIMARY KEY, so SQLite makes it an alias of the rowid and
     * assigns it when an insert leaves it out.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + PixivUserStorage.PixivUserColumn.TABLE_NAME + " (" +
                    PixivUserStorage.PixivUserColumn._ID + " INTEGER PRIMARY KEY," +
                    PixivUserStorage.PixivUserColumn.COLUMN_NAME_NAME + " TEXT," +
                    PixivUserStorage.PixivUserColumn.COLUMN_NAME_ACCOUNT + " TEXT," +
                    PixivUserStorage.PixivUserColumn.COLUMN_NAME_GENDER + " TEXT," +
                    PixivUserStorage.PixivUserColumn.COLUMN_NAME_LOCATION + " TEXT," +
                    PixivUserStorage.PixivUserColumn.COLUMN_NAME_BIRTHDAY + " TEXT," +
                    PixivUserStorage.PixivUserColumn.COLUMN_NAME_SELFINTRO + " TEXT," +
                    PixivUserStorage.PixivUserColumn.COLUMN_NAME_PROFILE_IMAGE + " TEXT)";

    /**
     * IF EXISTS lets the drop succeed even when the table was never created.
     */
    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + PixivUserStorage.PixivUserColumn.TABLE_NAME;

    public PixivUserDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade policy is to simply discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        // The table must be recreated right after the drop, or later queries would find no table.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The default SQLiteOpenHelper downgrade throws, so this routes downgrades into the same
        // drop-and-recreate path.
        onUpgrade(db, oldVersion, newVersion);
    }
}

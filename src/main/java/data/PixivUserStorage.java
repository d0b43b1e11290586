/*
 * Contract class naming the SQLite table and its columns for stored user records. The private
 * constructor blocks instantiation. The nested class inherits the _ID column name from
 * BaseColumns, and PixivUserDbHelper uses it as the primary key.
 */
package data;

import android.provider.BaseColumns;

public final class PixivUserStorage
{

    private PixivUserStorage() {}





    /* Inner class that defines the table contents */
    public static class PixivUserColumn implements BaseColumns {
        public static final String TABLE_NAME = "artist";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_ACCOUNT = "account";
        public static final String COLUMN_NAME_GENDER = "gender";
        public static final String COLUMN_NAME_LOCATION = "location";
        public static final String COLUMN_NAME_BIRTHDAY = "birthday";
        public static final String COLUMN_NAME_SELFINTRO = "selfintro";
        public static final String COLUMN_NAME_PROFILE_IMAGE = "profileimage";
    }
}

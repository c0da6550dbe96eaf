/*
 * Wraps AdInfo.db, storing the ads the server sends and a few named settings. Most public methods
 * call open, do their SQL and then close, and each open builds a new AdDbHelper and writable
 * database. saveAd, executeSql and queryDb use whatever database is already open, so they need
 * open first, as updateAd does around its saveAd loop. ad_change records a row's state: 2 after an
 * insert or newer update, 1 once downloadComplete has stored the logo.
 */
package net.belvano.subhashbhardwaj.myad;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.belvano.subhashbhardwaj.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAdDb {

    private final Context context;
    private AdDbHelper dbHelper;
    private SQLiteDatabase database;

    public MyAdDb(Context ctx) {
        this.context = ctx;
    }

    public boolean IsOpen() {
        // Needs open to have run at least once, because database stays null until then; after
        // close it reports false.
        return database.isOpen();
    }

    /**
     * close database
     *
     */
    public void close() {
        dbHelper.close();
    }

    public void deleteAd() {
        open();
        executeSql("Delete From Ad_Info; ");
        close();
    }

    /**
     * delete database
     *
     */
    public void deleteDatabase() {
        // Removes the database file by name.
        context.deleteDatabase(AdDbHelper.DATABASE_NAME);
    }

    public void downloadComplete(int adinfo_srno, String logo) {
        open();
        String strSql = "Update Ad_Info Set ";
        // Marks the row as downloaded (ad_change 1) and replaces its logo column with the given
        // value; adinfo_srno is an int, so concatenating it adds only digits.
        strSql += "ad_change = '" + "1" + "', ";
        strSql += "logo = ? ";
        strSql += "Where adinfo_srno = '" + adinfo_srno + "' ";
        executeSql(strSql, new Object[]{String.valueOf(logo)});
        close();
    }

    public void executeSql(final String strSql) {
        Util.PrintLogInfo("", "SQL: " + strSql);
        database.execSQL(strSql);
    }

    /**
     * execute sql with bound arguments
     *
     * @param strSql   : sql statement with ? placeholders
     * @param bindArgs : values for the placeholders
     */
    private void executeSql(final String strSql, final Object[] bindArgs) {
        Util.PrintLogInfo("", "SQL: " + strSql);
        database.execSQL(strSql, bindArgs);
    }

    public String getCommonCode(String common_clss_cd, String common_detail_cd) {
        String value = "";
        open();
        String strSql = "SELECT Common_detail_nm FROM Common_Code WHERE common_clss_cd = ?"
                + " and common_detail_cd = ? ";
        Cursor cursor = queryDb(strSql, new String[]{String.valueOf(common_clss_cd),
                String.valueOf(common_detail_cd)});
        // With no matching row the method returns the empty string set above.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = cursor.getString(0);
        }
        cursor.close();
        close();
        return value;
    }

    /**
     * open database
     *
     * @return this MyAdDb
     */
    public MyAdDb open() {
        // A new helper per call; on a fresh install getWritableDatabase triggers
        // AdDbHelper.onCreate, which creates the tables and the seed row.
        dbHelper = new AdDbHelper(this, context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * execute sql if sql was Query statement
     *
     * @param s : sql statement
     */
    public Cursor queryDb(final String s) {
        // The returned cursor is already moved to its first row, if it has one.
        Cursor mCur = database.rawQuery(s, null);
        if (mCur != null) {
            mCur.moveToFirst();
        }
        return mCur;
    }

    /**
     * execute query statement with bound arguments
     *
     * @param s    : sql statement with ? placeholders
     * @param args : values for the placeholders
     */
    private Cursor queryDb(final String s, final String[] args) {
        Cursor mCur = database.rawQuery(s, args);
        if (mCur != null) {
            mCur.moveToFirst();
        }
        return mCur;
    }

    /**
     * Inserts a new ad or updates a stored one; the caller must have opened the database, and the
     * caller also closes it.
     */
    public void saveAd(int adinfo_srno, String title, String desc,
                       String start_date, String end_date, String update_date,
                       String logo, String link, String etc) {
        String strSql;
        Cursor cursor = queryDb("SELECT update_date FROM Ad_Info WHERE adinfo_srno = '"
                + adinfo_srno + "' ");
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // update_date values are parsed as longs, so they must be numeric strings; for
            // example, stored "20" and incoming "21" update the row, while an equal or smaller
            // incoming value leaves it untouched.
            if (Long.valueOf(cursor.getString(0)) < Long.valueOf(update_date)) {
                strSql = "Update Ad_Info Set ";
                strSql += "title = ?, ";
                strSql += "desc = ?, ";
                strSql += "start_date = ?, ";
                strSql += "end_date = ?, ";
                strSql += "update_date = ?, ";
                strSql += "logo = ?, ";
                strSql += "link = ?, ";
                strSql += "etc = ?, ";
                strSql += "ad_change = '" + "2" + "' ";
                strSql += "Where adinfo_srno = '" + adinfo_srno + "' ";
                executeSql(strSql, new Object[]{String.valueOf(title), String.valueOf(desc),
                        String.valueOf(start_date), String.valueOf(end_date),
                        String.valueOf(update_date), String.valueOf(logo),
                        String.valueOf(link), String.valueOf(etc)});
            }
        }
        else {
            // A new ad is stored with ad_change 2, as a changed row is.
            strSql = "Insert into Ad_Info (";
            strSql += "adinfo_srno, title, desc, start_date, "
                    + "end_date, update_date, logo, link, etc, ad_change) ";
            strSql += "Values ( '" + adinfo_srno + "', ";
            strSql += "?, ";
            strSql += "?, ";
            strSql += "?, ";
            strSql += "?, ";
            strSql += "?, ";
            strSql += "?, ";
            strSql += "?, ";
            strSql += "?, ";
            strSql += "2 ); ";
            executeSql(strSql, new Object[]{String.valueOf(title), String.valueOf(desc),
                    String.valueOf(start_date), String.valueOf(end_date),
                    String.valueOf(update_date), String.valueOf(logo),
                    String.valueOf(link), String.valueOf(etc)});
        }
        cursor.close();
    }

    public void setCommonCode(String common_clss_cd, String common_detail_cd,
                              String common_detail_nm) {
        open();
        // Only changes an existing row; for a code pair with no row, nothing is written.
        String strSql = "Update Common_Code Set common_detail_nm = ? ";
        strSql += "WHERE common_clss_cd = ? and common_detail_cd = ? ";
        executeSql(strSql, new Object[]{String.valueOf(common_detail_nm),
                String.valueOf(common_clss_cd), String.valueOf(common_detail_cd)});
        close();
    }

    /**
     * Saves each entry of the server's ad list through saveAd, with one open database for the
     * whole loop.
     */
    public void updateAd(JSONArray itemList) {
        try {
            open();
            for (int i = 0; i < itemList.length(); i++) {
                JSONObject row = itemList.getJSONObject(i);
                // A missing or mistyped key throws JSONException, which ends the loop; entries
                // saved before it stay saved and the rest are skipped.
                final int adinfo_srno = row.getInt(AdDbHelper.Key_Ad_SRNO);

                saveAd(adinfo_srno,
                        row.getString(AdDbHelper.Key_Ad_TITLE),
                        row.getString(AdDbHelper.Key_Ad_DESC),
                        row.getString(AdDbHelper.Key_Ad_START_DATE),
                        row.getString(AdDbHelper.Key_Ad_END_DATE),
                        row.getString(AdDbHelper.Key_Ad_UPDATE_DATE),
                        row.getString(AdDbHelper.Key_Ad_LOGO),
                        row.getString(AdDbHelper.Key_Ad_LINK),
                        row.getString(AdDbHelper.Key_Ad_ETC));
                Util.PrintLogInfo("", "Myad updateAd");
            }
            close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Defines the schema of AdInfo.db and creates it on first use. Ad_Info holds one row per ad, keyed
 * by adinfo_srno, and Common_code holds settings keyed by a class code plus a detail code.
 * onCreate builds both tables and seeds the AD/GET_DATE setting. The Key_Ad_* constants are the
 * JSON field names that MyAdDb.updateAd reads from each server entry, and MyAdDb opens a new
 * helper on every call to open.
 */
package net.belvano.subhashbhardwaj.myad;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.belvano.subhashbhardwaj.util.Util;

class AdDbHelper extends SQLiteOpenHelper {
    // database name
    static final String DATABASE_NAME = "AdInfo.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which only logs, so the existing tables
     * and rows are left as they are.
     */
    private static final int DATABASE_VERSION = 1;
    // keys of an ad entry in the server's JSON
    static final String Key_Ad_TITLE = "ADINFO_TITLE";
    static final String Key_Ad_DESC = "ADINFO_DESC";
    static final String Key_Ad_LINK = "ADINFO_LINK";
    static final String Key_Ad_ETC = "ADINFO_ETC";
    static final String Key_Ad_SRNO = "ADINFO_SRNO";
    static final String Key_Ad_END_DATE = "ADINFO_END_DATE";
    static final String Key_Ad_UPDATE_DATE = "ADINFO_UPDATE_DATE";
    static final String Key_Ad_START_DATE = "ADINFO_START_DATE";
    static final String Key_Ad_LOGO = "ADINFO_LOGO";
    final MyAdDb owner;

    /**
     * constructor
     *
     * @param owner : database wrapper using this helper
     * @param ctx   : application context for getting database
     */
    public AdDbHelper(final MyAdDb owner, final Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        this.owner = owner;
    }

    /**
     * insert default data
     *
     * @param db : SQLiteDatabase
     */
    public void insertDefaultCode(SQLiteDatabase db) {
        // The seed row exists so that MyAdDb.setCommonCode, which only UPDATEs, has an AD/GET_DATE
        // row to change; inserting it twice would violate the composite primary key.
        db.execSQL("insert into Common_code (common_clss_cd, common_detail_cd, "
                + "common_detail_nm, sort_order)  Values ( 'AD', 'GET_DATE', '', 0); ");
    }

    /**
     * call when create database
     *
     * @param db : SQLiteDatabase
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // onCreate runs only when the database file is first created; ad_change is set to 2 by
        // MyAdDb.saveAd when an ad is new or newer, and to 1 by downloadComplete.
        db.execSQL("create table if not exists Ad_Info"
                + " (adinfo_srno integer not null, "
                + "title text not null, "
                + "desc text, "
                + "start_date text, "
                + "end_date text, "
                + "update_date text, "
                + "logo text, "
                + "link text, "
                + "etc text, "
                + "ad_change integer, "
                + " PRIMARY KEY ( adinfo_srno ) );");
        db.execSQL("create table if not exists Common_code"
                + " (common_clss_cd text not null, "
                + "common_detail_cd text not null, "
                + "common_detail_nm text, "
                + "etc_cont text, "
                + "sort_order integer, "
                + "PRIMARY KEY ( common_clss_cd, common_detail_cd ) );");
        insertDefaultCode(db);
    }

    /**
     * call when update database
     *
     * @param db         : SQLiteDatabase
     * @param oldVersion :old database version
     * @param newVersion :new database version
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                          final int newVersion) {
        Util.PrintLogInfo("", "Upgrading db from version " + oldVersion
                + " to " + newVersion + ", which will update all old data");
    }
}

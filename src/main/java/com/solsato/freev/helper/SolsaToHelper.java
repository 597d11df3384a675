/*
 * Keeps token and account-name pairs in a one-table SQLite database. Callers build the helper with
 * a Context, then insert, count, read or clear rows. Each method opens the writable database
 * through SQLiteOpenHelper, which calls onCreate the first time it is used and onUpgrade when
 * DATABASE_VERSION rises.
 */
package com.solsato.freev.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solsato.freev.pojo.Token;

public class SolsaToHelper extends SQLiteOpenHelper {

    public static final String DataBase_Name = "emailextractorfreev";
    public static final int DATABASE_VERSION = 1;
    /**
     * The only unique column is the autoincrement id, so repeated tokens are stored as separate
     * rows.
     */
    public static final String TOKEN = "create table TOKEN("
            + "id integer primary key autoincrement," + "token varchar,"
            + "ac_name varchar" + ");";

    // Table Names
    public static final String TOKEN_TABLE = "TOKEN";

    public SolsaToHelper(Context context) {
        super(context, DataBase_Name, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TOKEN);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change drops the table, so stored tokens are lost rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TOKEN_TABLE);
        onCreate(db);
    }

    public long insertToken(Token object) {
        long status = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        db.beginTransaction();

        try {

            values.put("ac_name", object.getAc_name());
            values.put("token", object.getToken());

            // Gives the new row id, or -1 if the insert is ignored; status stays 0 when an
            // exception is caught.
            status = db.insertWithOnConflict(TOKEN_TABLE, null, values,
                    SQLiteDatabase.CONFLICT_IGNORE);
            // Without this mark, endTransaction rolls the insert back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return status;
    }

    public int getTokenCount() {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + TOKEN_TABLE;
        Cursor c = db.rawQuery(selectQuery, null);

        // Counts by selecting every row; an empty table gives 0.
        int co = c.getCount();
        c.close();
        return co;
    }

    public Token get_Token() {

        SQLiteDatabase db = this.getWritableDatabase();

        Token object = new Token();

        String selectQuery = "SELECT * FROM " + TOKEN_TABLE;

        Cursor c = db.rawQuery(selectQuery, null);

        // Each row overwrites the same object, so the last row read wins; with no rows the Token
        // keeps its default field values.
        if (c.moveToFirst()) {
            do {
                object.setAc_name(c.getString(c.getColumnIndex("ac_name")));
                object.setToken(c.getString(c.getColumnIndex("token")));
            } while (c.moveToNext());
        }
        c.close();
        return object;
    }

    public void delete() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Clears every row but keeps the table.
        db.execSQL("delete from " + TOKEN_TABLE);
    }
}

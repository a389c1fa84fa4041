/*
 * Keeps a local SQLite table of entries, each holding a car number, a date, an inviter and an
 * invitee under an integer id, and offers insert, lookup by id, listing, update, delete, count and
 * clear over it. SQLiteOpenHelper runs onCreate the first time the database is opened and
 * onUpgrade when DATABASE_VERSION rises. Every read maps cursor columns by position, so they all
 * depend on the column order fixed in onCreate. addRow, deleteRow and deleteAllRows close the
 * database handle after their write; the other methods leave it open.
 */
package com.garnolio.icommunityqrcode.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SecuritySettingsDataBaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade drop and recreate the table, so every stored row is lost.
     */
    private static final int DATABASE_VERSION = 1; // Database Version
    private static final String DATABASE_NAME = "SecuritySettings"; // Database Name
    private static final String TABLE_SETTING = "settings"; // Settings table name

    public SecuritySettingsDataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Column names
    private static final String KEY_ID = "id";
    private static final String KEY_CAR_NUMBER = "carnumber";
    private static final String KEY_DATE= "date";
    private static final String KEY_INVITER = "inviter";
    private static final String KEY_INVITEE = "invitee";

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here is id, car number, date, inviter, invitee; getAllRows reads SELECT *
        // by positions 0 to 4, so reordering or inserting a column here shifts values into the
        // wrong fields.
        String CREATE_SETTINGS_TABLE = "CREATE TABLE " + TABLE_SETTING + "("
                + KEY_ID + " INTEGER PRIMARY KEY," +
                 KEY_CAR_NUMBER + " TEXT," +
                KEY_DATE + " TEXT," +
                KEY_INVITER + " TEXT," +
                KEY_INVITEE + " TEXT"
                + ")";
        db.execSQL(CREATE_SETTINGS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTING);
        // Create tables again
        onCreate(db);
    }


    /**
     * The model's id is not written: an INTEGER PRIMARY KEY column gets the next rowid from
     * SQLite, and the new id is not passed back to the caller.
     */
    public void addRow(SecuritySettingsDataModel securitySettingsDataModel) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DATE, securitySettingsDataModel.getDate());
        values.put(KEY_INVITEE, securitySettingsDataModel.getInvitee());
        values.put(KEY_INVITER, securitySettingsDataModel.getInviter());
        values.put(KEY_CAR_NUMBER, securitySettingsDataModel.getCarNumber());
        // Inserting Row
        db.insert(TABLE_SETTING, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Package-private. The projection order must stay id, car number, date, inviter, invitee,
     * since the constructor below reads columns 0 to 4 in that order. Null when no row has the id.
     */
    SecuritySettingsDataModel getRow(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_SETTING, new String[]{KEY_ID,
                        KEY_CAR_NUMBER, KEY_DATE, KEY_INVITER, KEY_INVITEE}, KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        // The id column holds an integer, so its text form parses back to the same number; for
        // example, id 12 is read as "12" and parsed to 12.
        SecuritySettingsDataModel securityGateSettingRow = new SecuritySettingsDataModel(Integer.parseInt(cursor.getString(0)),
                cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
        cursor.close();

        return securityGateSettingRow;
    }

    public List<SecuritySettingsDataModel> getAllRows() {
        List<SecuritySettingsDataModel> rowsList = new ArrayList<SecuritySettingsDataModel>();
        String selectQuery = "SELECT  * FROM " + TABLE_SETTING;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // An empty table makes moveToFirst false, so an empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                SecuritySettingsDataModel securitySettingsDataModel = new SecuritySettingsDataModel();
                securitySettingsDataModel.setId(Integer.parseInt(cursor.getString(0)));
                securitySettingsDataModel.setCarNumber(cursor.getString(1));
                securitySettingsDataModel.setDate(cursor.getString(2));
                securitySettingsDataModel.setInviter(cursor.getString(3));
                securitySettingsDataModel.setInvitee(cursor.getString(4));

                // Adding row to list
                rowsList.add(securitySettingsDataModel);
            } while (cursor.moveToNext());
        }

        cursor.close();

        // return row list
        return rowsList;
    }

    /**
     * Overwrites all four data columns of the row whose id matches the model's id, storing NULL
     * for any field the model holds as null, and returns the count of rows changed: 1 when the id
     * exists, 0 when none matches.
     */
    public int updateRow(SecuritySettingsDataModel securitySettingsDataModel) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CAR_NUMBER, securitySettingsDataModel.getCarNumber());
        values.put(KEY_DATE, securitySettingsDataModel.getDate());
        values.put(KEY_INVITER, securitySettingsDataModel.getInviter());
        values.put(KEY_INVITEE, securitySettingsDataModel.getInvitee());

        // updating row
        return db.update(TABLE_SETTING, values, KEY_ID + " = ?",
                new String[]{String.valueOf(securitySettingsDataModel.getId())});
    }

    /**
     * Only the model's id is used; its other fields are ignored, and an id with no row deletes
     * nothing.
     */
    public void deleteRow(SecuritySettingsDataModel securitySettingsDataModel) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SETTING, KEY_ID + " = ?",
                new String[]{String.valueOf(securitySettingsDataModel.getId())});
        db.close();
    }


    /**
     * Counts by fetching every row and asking the cursor for its size; an empty table gives 0.
     */
    public int getRowsCount() {
        String countQuery = "SELECT  * FROM " + TABLE_SETTING;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }

    public void deleteAllRows() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause removes every row while the table itself stays.
        db.delete(TABLE_SETTING,null,null);
        db.close();
    }

}

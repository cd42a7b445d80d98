/*
 * Keeps a SQLite database with a log table of visit records and a markers table, opened through a
 * private SQLiteOpenHelper. openMain must run before the read and write methods, since they all
 * use the db field it sets; startTransaction reopens db if it was closed. Both write methods are
 * upserts: addToLog matches on imei, bypass_id and datetime, and addToMarkers matches on
 * markers_id. The transaction methods pass straight to SQLiteDatabase, so callers can group
 * several writes into one commit.
 */
package ru.obrara.lokura.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Доступ к базе данных журнала обходов и маркеров.
 */
public class DBadapter {
    private static final String DATABASE_NAME = "lokura";
    /**
     * Raising this number triggers onUpgrade, which drops both tables, so all stored rows are lost
     * on a version change.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String CREATE_LOG =
    "create table log (id integer primary key autoincrement, imei text,bypass_id text,markers_id text,key text,comment text,pics text,datetime integer,isSended integer);";
    private static final String CREATE_MARKERS = "create table markers (id integer primary key autoincrement, markers_id text,sayname text,key text);";
    private final Context context;
    private DatabaseHelper DBHelper;
    SQLiteDatabase db;
    /**
     * Set when openMain fetches db and cleared by closeMain.
     */
    private boolean isOpen = false;

    public DBadapter(Context ctx)
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    /* Внутренний класс  который создаст БД или откроет существующую */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /* вызывается, когда базы данных ещё нет: создаёт таблицы журнала и маркеров */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(CREATE_LOG);
            db.execSQL(CREATE_MARKERS);
        }

        /* при смене версии таблицы удаляются и создаются заново */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS log");
            db.execSQL("DROP TABLE IF EXISTS markers");
            onCreate(db);
        }
    }

    /* Открывает базу данных, делая ее доступной для чтения и записи.*/
    public DBadapter openMain() throws SQLException
    {
        Log.e("test", "wait");
        // A repeated openMain first closes the helper and then fetches a new writable database, so
        // db ends up pointing at a freshly opened connection.
        if(isOpen){
            closeMain();
        }
        if(!isOpen){
            isOpen = true;
            db = DBHelper.getWritableDatabase();
        }
        return this;
    }

    // Дополнительный метод для закрытия нашей базы данных
    public void closeMain()
    {
        isOpen = false;
        DBHelper.close();
    }

    public void addToLog(String imei, String bypass_id, String markers_id, String key, String comment, String pics, int isSended, int datetime)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("imei", imei);
        initialValues.put("bypass_id", bypass_id);
        initialValues.put("markers_id", markers_id);
        initialValues.put("key", key);
        initialValues.put("comment", comment);
        initialValues.put("pics", pics);
        initialValues.put("isSended", isSended);
        initialValues.put("datetime", datetime);

        // существующая запись с теми же imei, bypass_id и datetime обновляется, иначе вставляется новая
        Cursor c;
        try {
            // datetime is joined into the SQL text as an int, while imei and bypass_id are bound
            // as arguments.
            c = db.rawQuery("SELECT * FROM log WHERE imei = ? AND bypass_id = ? AND datetime = " + datetime,
                    new String[]{imei, bypass_id});
            if(c != null){
                c.moveToFirst();
            }
        } catch (Exception e) {
            // A failed query leaves c null, which falls through to a plain insert below.
            c = null;
        }

        if(c != null) {
            if (c.getCount() > 0) {
                // With imei A, bypass_id B and datetime 100 matching row 7, row 7 is rewritten
                // with every new value, isSended included. When several rows match, only the first
                // one is updated.
                db.update("log", initialValues, "id = ?", new String[]{c.getString(c.getColumnIndex("id"))});
            } else {
                db.insert("log", null, initialValues);
            }
            c.close();
        }else {
            db.insert("log", null, initialValues);
        }

    }

    public void addToMarkers(String markers_id, String sayname, String key)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("markers_id", markers_id);
        initialValues.put("sayname", sayname);
        initialValues.put("key", key);

        // маркер с тем же markers_id обновляется, иначе вставляется новый
        Cursor c;
        try {
            c = db.rawQuery("SELECT * FROM markers WHERE  markers_id = ?", new String[]{markers_id});
            if(c != null){
                c.moveToFirst();
            }
        } catch (Exception e) {
            c = null;
        }

        if(c != null) {
            if (c.getCount() > 0) {
                // When several markers share the markers_id, only the first row found is updated.
                db.update("markers", initialValues, "id = ?", new String[]{c.getString(c.getColumnIndex("id"))});
            } else {
                db.insert("markers", null, initialValues);
            }
            c.close();
        }else {
            db.insert("markers", null, initialValues);
        }

    }

    public long updateLog(int id, int isSended)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("isSended", isSended);

        // возвращает число обновлённых записей
        long result = db.update("log", initialValues, "id = ?", new String[]{id + ""});
        return result;
    }

    //--- удалить отправленные записи журнала ---
    public void deleteSendedLog()
    {
        // Rows with an isSended of 0 are kept.
        db.delete("log", "isSended = 1", null);
    }

    //--- удалить все маркеры ---
    public void deleteMarkers()
    {
        db.delete("markers", "", null);
    }

    //---получить записи журнала по условию ---

    public Cursor getLogQuery(String where)  throws SQLException
    {
        Cursor cursor = null;

        try {
            // where is appended after the table name as given, so callers pass a full clause such
            // as WHERE isSended = 0, or an empty string to get all rows.
            String query = "SELECT * FROM log " + where;
            cursor = db.rawQuery(query, null);
            if(cursor!=null){
                // The cursor comes back already on its first row, or as null if the query threw;
                // the caller must close it.
                cursor.moveToFirst();
            }

        } catch (Exception e) {
            cursor = null;
        }

        return cursor;
    }



    //---получить маркеры по условию ---

    public Cursor getMarkersQuery(String where)  throws SQLException
    {
        Cursor cursor = null;

        try {
            // Works the same way for markers; the extra spaces before where do not change the
            // query.
            String query = "SELECT * FROM markers    " + where;
            cursor = db.rawQuery(query, null);
            if(cursor!=null){
                cursor.moveToFirst();
            }

        } catch (Exception e) {
            cursor = null;
        }

        return cursor;
    }

    public void endTransaction(){
        db.endTransaction();
    }

    public boolean inTransaction(){
        return db.inTransaction();
    }

    public void setTransactionSuccessful(){
        db.setTransactionSuccessful();
    }

    public void startTransaction(){
        // closeMain closes the helper's database, so a transaction started after that reopens it
        // here.
        if(!db.isOpen()){
            db = DBHelper.getWritableDatabase();
        }
        // Begins in IMMEDIATE mode, taking the write lock at once. Each call must be paired with
        // endTransaction, and setTransactionSuccessful must come before it for the changes to be
        // kept.
        db.beginTransactionNonExclusive();
    }
}

/*
 * Wraps single writes to the shared MainActivity.db, each in its own transaction. checkDb creates
 * the adapter from MainActivity.ctx when none exists. The other methods assume MainActivity.db is
 * already set.
 */
package ru.obrara.lokura.db;

import ru.obrara.lokura.MainActivity;

public class DBActions {

    public static void checkDb(){
        if(MainActivity.db == null) {
            MainActivity.db = new DBadapter(MainActivity.ctx);
        }
    }

    public static void addLog(String imei, String bypass_id, String markers_id, String key, String comment, String pics, int isSended, int datetime){
        MainActivity.db.startTransaction();
        MainActivity.db.addToLog(imei, bypass_id, markers_id, key, comment, pics, isSended, datetime);
        MainActivity.db.setTransactionSuccessful();
        MainActivity.db.endTransaction();
    }

    public static void setIsSended(int id){
        MainActivity.db.startTransaction();
        MainActivity.db.updateLog(id, 1);
        MainActivity.db.setTransactionSuccessful();
        MainActivity.db.endTransaction();
    }

    /**
     * Deletes every log row whose isSended is 1, as set by setIsSended.
     */
    public static void delSended(){
        MainActivity.db.startTransaction();
        MainActivity.db.deleteSendedLog();
        MainActivity.db.setTransactionSuccessful();
        MainActivity.db.endTransaction();
    }
}

/*
 * Keeps app-wide mutable state in static fields that any class can read and change. Seven of them
 * are loaded from and saved to the default SharedPreferences under keys named after the fields;
 * the rest exist only in memory. Both methods get the preferences through MainActivity.ctx, so it
 * must be set before either is called.
 */
package ru.obrara.lokura.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

import ru.obrara.lokura.MainActivity;

/**
 * Общие переменные
 */

public class Values {

    public static boolean isStarted = false;

    public static String language;
    public static String timetable;
    public static String error;
    public static Context errorCtx;
    public static File storageDir;
    /**
     * Matches the default used by readSettings when no value is stored.
     */
    public static int sosMode = Consts.MODE_SOS_PIN;
    public static ArrayList<String> sosNumbers = new ArrayList<>();
    public static boolean isServerAlive;

    public static String sosPin = "5555";
    public static String mPhotoName;
    public static boolean isSending;

    public static boolean noNfcShown;
    public static String imei;
    public static String bypass_id;

    public static int current_plans_id;


    /**
     * Считываем значения глобальных переменных через PreferenceManager
     */
    public static void readSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.ctx);
        isStarted = prefs.getBoolean("isStarted", false);
        language = prefs.getString("language", "");
        timetable = prefs.getString("timetable", "");
        // Unlike the other strings, a missing id stays null rather than becoming empty.
        bypass_id = prefs.getString("bypass_id", null);
        sosMode = prefs.getInt("sosMode", Consts.MODE_SOS_PIN);
        // The list is stored as ArrayList.toString text, e.g. "[112, 911]".
        String sosNumbersTmp = prefs.getString("sosNumbers", "");
        // A fresh list replaces the old one, so repeated reads do not duplicate entries.
        sosNumbers = new ArrayList<>();
        if (sosNumbersTmp.length() > 0) {
            // Tracing "[112, 911]": brackets are removed, giving "112, 911", which splits into
            // "112" and " 911", and each is trimmed.
            String[] sosNumbersTmpArray = sosNumbersTmp.replace("[", "")
                    .replace("]", "")
                    .split(",");
            for (int i = 0; i < sosNumbersTmpArray.length; i++) {
                // An empty stored list "[]" leaves one empty piece after the split, which this
                // check skips.
                if (sosNumbersTmpArray[i].length() > 0)
                    sosNumbers.add(sosNumbersTmpArray[i].trim());
            }
        }
        sosPin = prefs.getString("sosPin", "5555");
    }


    /**
     * Записываем значения глобальных переменных через PreferenceManager
     */
    public static void writeSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isStarted", isStarted);
        editor.putString("timetable", timetable);
        editor.putString("bypass_id", bypass_id);
        editor.putInt("sosMode", sosMode);
        // Written in the bracketed, comma-separated form that readSettings parses.
        editor.putString("sosNumbers", sosNumbers.toString());
        editor.putString("sosPin", sosPin);
        editor.putString("language", language);
        // commit writes synchronously on the calling thread, and its success result is not
        // checked.
        editor.commit();
    }

}

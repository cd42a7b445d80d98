/*
 * Stand-in for the Fabric crash-report service, which no registry here serves: with() starts
 * nothing, so the app runs without crash reports.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics kit) {
    }
}

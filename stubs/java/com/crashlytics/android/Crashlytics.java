/*
 * Stand-in for the Crashlytics crash-report kit, which no registry here serves: it only lets
 * MainActivity's Fabric.with(this, new Crashlytics()) compile and run; no report is sent.
 */
package com.crashlytics.android;

public class Crashlytics {
}

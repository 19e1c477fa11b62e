package com.crashlytics.android;

// Stand-in for Crashlytics crash reporting: a kit handed to Fabric that reports nothing.
public class Crashlytics {
}

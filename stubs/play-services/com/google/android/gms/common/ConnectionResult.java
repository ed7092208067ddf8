/*
 * Stand-in for Google Play services (common client), which needs the Google Play services app on
 * the device. The stand-in's client always connects, so no result is ever made.
 */
package com.google.android.gms.common;

/**
 * Has no error code or resolution, unlike Play services' ConnectionResult, which has getErrorCode
 * and hasResolution.
 */
public class ConnectionResult {
}

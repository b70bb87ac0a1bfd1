/*
 * Stand-in for Google Play services GooglePlayServicesNotAvailableException: the checked exception
 * the advertising-id callers catch. The stand-in services are always available, so nothing throws it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}

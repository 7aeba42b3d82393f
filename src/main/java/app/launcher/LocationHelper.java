/*
 * Held by PlaceTracker as its location helper; no member of it is called.
 */
package app.launcher;

public final class LocationHelper {
}

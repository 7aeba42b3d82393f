/*
 * The phone context at one moment, as the ranker's context slots read it. The constructor takes
 * the values in PlaceTracker's order: audio output, charging, network, output device, place,
 * steps and calendar window index, each -1 when unknown.
 */
package app.launcher;

public final class ContextFeatures {
    public final int notifications, location, media, screen, charging, phoneUsage, network;

    public ContextFeatures(int notifications, int location, int media, int screen,
                           int charging, int phoneUsage, int network) {
        this.notifications = notifications;
        this.location = location;
        this.media = media;
        this.screen = screen;
        this.charging = charging;
        this.phoneUsage = phoneUsage;
        this.network = network;
    }
}

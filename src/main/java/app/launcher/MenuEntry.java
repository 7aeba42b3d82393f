package app.launcher;

/**
 * Immutable menu item holding a title, pinned and enabled flags, and a Runnable action.
 */
public final class MenuEntry {
    public final String title;
    public final boolean pinned;
    public final boolean enabled;
    public final Runnable action;

    public MenuEntry(String title, boolean pinned, boolean enabled, Runnable action) {
        this.title = title;
        this.pinned = pinned;
        this.enabled = enabled;
        this.action = action;
    }
}

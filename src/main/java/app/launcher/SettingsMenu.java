/*
 * Builds the rows of one settings menu into two caller-supplied lists and returns that menu's
 * title. Each row adds a title and its action at the same index. The kind field picks the menu.
 * Rows appear or hide according to the current preferences and state read through the
 * MainActivity. Each toggle row is built with the value it currently shows. The code only appends,
 * so any rows already in the lists stay ahead of these.
 */
package app.launcher;

import android.app.Activity;

import com.torvitix.minimal.MainActivity;
import com.torvitix.minimal.NotificationCenter;
import com.torvitix.minimal.R;

import java.util.ArrayList;

/**
 * Fills two parallel lists (row titles and the actions run for them) for one
 * settings menu and returns that menu's title. Any other kind builds the main
 * settings menu.
 */
public final class SettingsMenu implements MenuSource {

    /**
     * Menu kinds understood by buildItems; any other value, such as -1, builds the main menu.
     */
    static final int SMART_ORDER = 0;
    static final int MORE = 1;
    static final int WELLBEING = 2;
    static final int LOCK = 3;

    public final int kind;
    public final Activity activity;

    public SettingsMenu(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Every branch adds a title and an action together, so both lists keep the same length and row
     * i runs action i. The method returns null only for WELLBEING while it is disabled, and then
     * adds nothing.
     */
    public String buildItems(ArrayList titles, ArrayList actions) {
        // activity must be a MainActivity, or this cast throws ClassCastException.
        MainActivity main = (MainActivity) activity;
        switch (kind) {
            // When disabled, this menu has only the toggle row and is titled 'Smart order: off'.
            // When enabled, it has the toggle, the reset and the three feature toggles, five rows
            // in all, and is titled 'Smart order: on'.
            case SMART_ORDER: {
                boolean enabled = main.smartOrder.isSmartOrderEnabled();
                titles.add(enabled
                        ? "Turn off"
                        : "Turn on");
                actions.add(new PrefToggleTask(main, enabled, 3));
                if (enabled) {
                    titles.add("Reset learning");
                    actions.add(new PendingAction(main, 9));
                }
                if (enabled) {
                    boolean places = PlaceTracker.isPlacesEnabled(main);
                    titles.add("Places: " + (places ? "On" : "Off"));
                    actions.add(new PrefToggleTask(main, places, 4));
                    boolean motion = PlaceTracker.isMotionEnabled(main);
                    titles.add("Walking & driving: " + (motion ? "On" : "Off"));
                    actions.add(new PrefToggleTask(main, motion, 5));
                    boolean calendar = LauncherHelpers.isCalendarOn(main);
                    titles.add("Calendar meetings: " + (calendar ? "On" : "Off"));
                    actions.add(new PrefToggleTask(main, calendar, 6));
                }
                return "Smart order" + (enabled ? ": on" : ": off");
            }
            // Preferences read here from the private 'launcher' file default to on when unset, so
            // a fresh install shows 'On' for app list icons and quotes.
            case MORE: {
                boolean blackWallpaper = WallpaperBlanker.isBlackWallpaperEnabled(main);
                titles.add("Black wallpaper: " + (blackWallpaper ? "On" : "Off"));
                actions.add(new PrefToggleTask(main, blackWallpaper, 7));
                boolean drawerIcons = main.getSharedPreferences("launcher", android.content.Context.MODE_PRIVATE).getBoolean("drawer_icons", true);
                titles.add("App list icons: " + (drawerIcons ? "On" : "Off"));
                actions.add(new PrefToggleTask(main, drawerIcons, 8));
                boolean quotes = main.getSharedPreferences("launcher", android.content.Context.MODE_PRIVATE).getBoolean("quotes_enabled", true);
                titles.add("Quotes: " + (quotes ? "On" : "Off"));
                actions.add(new PrefToggleTask(main, quotes, 9));
                titles.add("Notification access: " + (NotificationCenter.isConnected() ? "On" : "Set up"));
                actions.add(new PendingAction(main, 24));
                // This row appears only when getHiddenApps() returns a non-empty list; for example,
                // 4 entries give 'Hidden apps (4)'.
                int hiddenCount = main.getHiddenApps().size();
                if (hiddenCount > 0) {
                    titles.add("Hidden apps (" + hiddenCount + ")");
                    actions.add(new PendingAction(main, 12));
                }
                titles.add("Choose home app");
                actions.add(new BackgroundTask3(main, new PendingAction(main, 13), 3));
                titles.add("Privacy");
                actions.add(new PendingAction(main, 14));
                return "More";
            }
            // When disabled, this returns null and adds no rows, so callers must handle a null
            // title.
            case WELLBEING:
                if (!main.wellbeing.isEnabled()) return null;
                titles.add("Level: " + main.wellbeing.getLevel().label);
                actions.add(new PendingAction(main, 10));
                titles.add("Turn off");
                actions.add(new PendingAction(main, 11));
                return "Healthy screen time";
            // The style, fingerprint and reset rows need the lock screen on. The toggle row is
            // always added last, so a disabled lock screen shows just 'Turn on'.
            case LOCK: {
                boolean lockOn = LockStyles.isLockScreenEnabled(main);
                if (lockOn) {
                    titles.add("Style: " + MainActivity.capitalize(LockStyles.getLockStyle(main)));
                    actions.add(new PendingAction(main, 15));
                    // Unlike the other preference toggles, this one defaults to off when unset.
                    boolean fingerprintFirst = main.getSharedPreferences("launcher", android.content.Context.MODE_PRIVATE).getBoolean("lock_fingerprint_first", false);
                    titles.add("Fingerprint first: " + (fingerprintFirst ? "On" : "Off"));
                    actions.add(new PrefToggleTask(main, fingerprintFirst, 10));
                    titles.add("Reset game AI");
                    actions.add(new PendingAction(main, 16));
                }
                titles.add(lockOn ? "Turn off" : "Turn on");
                actions.add(new PrefToggleTask(main, lockOn, 11));
                return "Lock screen";
            }
            // This is the main menu. Its setup row appears, as the first row, only while
            // countPendingSetup() is positive; for example, 2 gives 'Finish setup (2)'.
            default: {
                boolean wellbeingOn = main.wellbeing.isEnabled();
                int pending = main.countPendingSetup();
                if (pending > 0) {
                    titles.add("Finish setup (" + pending + ")");
                    actions.add(new PendingAction(main, 2));
                }
                boolean grid = main.isGridLayout();
                titles.add("Home layout: " + (grid ? "Grid" : "List"));
                actions.add(new PrefToggleTask(main, grid, 0));
                // Home icons can only be toggled in list layout, so grid layout has one row fewer.
                if (!grid) {
                    boolean homeIcons = main.getSharedPreferences("launcher", android.content.Context.MODE_PRIVATE).getBoolean("home_icons", true);
                    titles.add("Home icons: " + (homeIcons ? "On" : "Off"));
                    actions.add(new PrefToggleTask(main, homeIcons, 1));
                }
                boolean greyIcons = main.usesGreyIcons();
                titles.add("Icons: " + (greyIcons ? "Black & white" : "Colour"));
                actions.add(new PrefToggleTask(main, greyIcons, 2));
                titles.add("Start a 25-minute focus");
                actions.add(new BackgroundTask3(main, new PendingAction(main, 3), 3));
                titles.add("Edit home apps");
                actions.add(new PendingAction(main, 4));
                // The level name shows only when wellbeing is enabled, but the same action is
                // attached either way.
                titles.add("Healthy screen time: " + (wellbeingOn
                                ? main.wellbeing.getLevel().label
                                : "Off"));
                actions.add(new PendingAction(main, 5));
                boolean lockOn = LockStyles.isLockScreenEnabled(main);
                titles.add("Lock screen: " + (lockOn
                        ? MainActivity.capitalize(LockStyles.getLockStyle(main)) : "Off"));
                actions.add(new PendingAction(main, 6));
                titles.add("Smart order: " + (main.smartOrder.isSmartOrderEnabled() ? "On" : "Off"));
                actions.add(new PendingAction(main, 7));
                titles.add("More");
                actions.add(new PendingAction(main, 8));
                // The main menu is titled with the app_name string resource.
                return main.getString(R.string.app_name);
            }
        }
    }

}

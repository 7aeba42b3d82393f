/*
 * Keeps the home and lock wallpapers black using per-wallpaper keys in "launcher" prefs: the
 * record holds the id returned when black was set, "_seen" holds the id seen afterwards, and
 * "_released" marks a wallpaper to leave alone for good. blankWallpaperIfUnchanged compares the
 * current system id with these keys and either sets an 8x8 black bitmap, stops, or releases the
 * wallpaper once it differs. scheduleBlank queues a DelayedTask2 on a single-thread executor.
 * setBlackWallpaper clears the records so blanking starts afresh.
 */
package app.launcher;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the home and lock wallpapers black while enabled, and leaves a wallpaper
 * alone for good once the person changes it.
 */
public abstract class WallpaperBlanker {
    /**
     * A single thread keeps blanking runs from overlapping.
     */
    public static final ExecutorService blankExecutor = Executors.newSingleThreadExecutor();

    public static void blankWallpaperIfUnchanged(Context ctx, WallpaperManager wm, SharedPreferences p, int which, String record, String label) {
        // Once released, a wallpaper is skipped until setBlackWallpaper(true) removes the flag.
        if (!p.getBoolean(record + "_released", false)) {
            try {
                int current = wm.getWallpaperId(which);
                int own = p.getInt(record, 0);
                // A record of 0 means black was never set, so the code falls through to set it. -2
                // re-blanks only while the id still equals the one seen. Any other value only
                // checks for a change and never re-blanks.
                if (own == -2) {
                    // Blank again unless the wallpaper changed since the one last seen.
                    if (current != p.getInt(record + "_seen", 0)) {
                        p.edit().putBoolean(record + "_released", true).apply();
                        LockStyles.logEvent(ctx, label + " wallpaper changed by the person; left alone");
                        return;
                    }
                } else if (own != 0) {
                    // A negative record means the id is unknown; compare with the one seen instead.
                    int mine = own > 0 ? own : p.getInt(record + "_seen", 0);
                    if (current != mine) {
                        p.edit().putBoolean(record + "_released", true).apply();
                        LockStyles.logEvent(ctx, label + " wallpaper changed by the person; left alone");
                    }
                    return;
                }

                // A tiny 8x8 bitmap is enough because it is a single solid color.
                Bitmap black = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                black.eraseColor(0xFF000000);
                // An id of 0 from setBitmap is stored as -1 so the record still counts as set.
                int id = wm.setBitmap(black, null, true, which);
                p.edit().putInt(record, id == 0 ? -1 : id)
                        .putInt(record + "_seen", wm.getWallpaperId(which)).apply();
                LockStyles.logEvent(ctx, label + " wallpaper set to black");
            } catch (IOException | RuntimeException e) {
                LockStyles.logEvent(ctx, "couldn't set " + label + " wallpaper: " + e.getClass().getSimpleName());
            }
        }
    }
    public static boolean isBlackWallpaperEnabled(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        // With no explicit switch, blanking counts as on whenever a home wallpaper record already
        // exists.
        return p.getBoolean("black_wallpaper", p.contains("home_wallpaper_id"));
    }

    public static void scheduleBlank(Context ctx) {
        final Context app = ctx.getApplicationContext();
        if (!isBlackWallpaperEnabled(app)) return;
        blankExecutor.execute(new DelayedTask2(app, 0));
    }

    /** Turning it on starts from a clean record for both wallpapers. */
    public static void setBlackWallpaper(Context ctx, boolean enabled) {
        SharedPreferences.Editor e = ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .edit().putBoolean("black_wallpaper", enabled);
        if (enabled) {
            for (String record : new String[]{"home_wallpaper_id", "lock_wallpaper_id"})
                e.remove(record).remove(record + "_released").remove(record + "_seen").remove(record + "_tried");
        }
        e.apply();
        if (enabled) scheduleBlank(ctx);
    }
}

/*
 * Runs one deferred launcher job chosen by its action code. The jobs are: blanking wallpapers (0),
 * clearing the saved lock wallpaper when the lock screen is off (1), retrying the lock screen (2),
 * and resetting SmartAppOrder weights (3, 7). The rest are migrating PlaceTracker's stored places
 * and log (4), passing action 8 to PlaceTracker's I/O executor (5), and recording a snapshot (6
 * and every other code, including 8).
 */
package app.launcher;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;

public final class DelayedTask2 implements Runnable {
	public final int action;
	public final Context context;
	public DelayedTask2(Context context, int action) {
		this.action=action;
		this.context=context;
	}
	@Override
	public final void run() {
		switch (action) {
			case 0:
				if (!WallpaperBlanker.isBlackWallpaperEnabled(context)) return;
				SharedPreferences prefs=context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
				WallpaperManager wallpaperManager=WallpaperManager.getInstance(context);
				// The home wallpaper is blanked only while this app holds the home role, and the
				// lock wallpaper only when the lock screen can be shown.
				if (LockStyles.isHomeApp(context))
					WallpaperBlanker.blankWallpaperIfUnchanged(context, wallpaperManager, prefs, WallpaperManager.FLAG_SYSTEM, "home_wallpaper_id", "home");
				if (LockStyles.canShowLockScreen(context) && WallpaperBlanker.isBlackWallpaperEnabled(context))
					WallpaperBlanker.blankWallpaperIfUnchanged(context, wallpaperManager, prefs, WallpaperManager.FLAG_LOCK, "lock_wallpaper_id", "lock screen");
				return;
			case 1:
				if (!LockStyles.isLockScreenEnabled(context)) {
					SharedPreferences launcherPrefs=context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
					int savedLockWallpaper=launcherPrefs.getInt("lock_wallpaper_id", 0);
					// Acts only on a positive saved ID that has not yet been marked released.
					if (savedLockWallpaper>0 && !launcherPrefs.getBoolean("lock_wallpaper_id_released", false)) {
						WallpaperManager wm=WallpaperManager.getInstance(context);
						// A different ID means the lock wallpaper was changed since; leave it alone.
						if (wm.getWallpaperId(WallpaperManager.FLAG_LOCK)!=savedLockWallpaper) {
							launcherPrefs.edit().putBoolean("lock_wallpaper_id_released", true).apply();
							return;
						}
						try {
							// Clear the lock wallpaper only: never the home one.
							wm.clear(WallpaperManager.FLAG_LOCK);
							// Setting -2 stops the positive-ID check from matching again, and the
							// ID after clearing is kept under "_seen". If clearing throws, the
							// preferences stay as they were, so a later run tries again.
							SharedPreferences.Editor edit=launcherPrefs.edit().putInt("lock_wallpaper_id", -2);
							edit.putInt("lock_wallpaper_id_seen", wm.getWallpaperId(WallpaperManager.FLAG_LOCK)).apply();
						} catch (IOException | RuntimeException ignored) {}
					}
				}
				return;
			case 2:
				LockStyles.retryLock(this.context, "alert window passed");
				return;
			case 3:
				SmartAppOrder.getInstance(this.context).resetWeights(6, -1);
				return;
			case 4:
				synchronized (PlaceTracker.class) {
					// Drops the old keys and rewrites the stored places and log.
					SharedPreferences phoneStatePrefs=PlaceTracker.getPhoneStatePrefs(context);
					SharedPreferences.Editor edit=phoneStatePrefs.edit();
					for (int type=0; type<3; ++type) edit.remove(PlaceTracker.DATA_KINDS[type]);
					String storedPlaces=phoneStatePrefs.getString("places", "");
					// Places are rewritten only on the first run; later runs empty storedPlaces so
					// nothing changes.
					if (!phoneStatePrefs.getBoolean("places_counted", false)) edit.putBoolean("places_counted", true);
					else storedPlaces="";
					if (!storedPlaces.isEmpty()) {
						StringBuilder places=new StringBuilder();
						for (String place : storedPlaces.split("\n")) {
							String[] parts=place.split(",");
							// Lines with at least three fields keep the first two with a count of
							// 1, so "a,b,7,9" becomes "a,b,1". Other lines become "x".
							places.append(parts.length>=3 ? parts[0]+","+parts[1]+",1" : "x").append('\n');
						}
						edit.putString("places", places.toString());
					}
					String storedLog=phoneStatePrefs.getString("log", "");
					// Any line with exactly seven comma-separated fields triggers rewriting the
					// whole log from PlaceTracker.loadLog, one comma-joined entry per line.
					if (storedLog.matches("(?s).*(^|\n)[^,\n]*(,[^,\n]*){6}(\n|$).*")) {
						StringBuilder log=new StringBuilder();
						for (long[] entry : new ArrayList<>(PlaceTracker.loadLog(context))) {
							for (int i=0; i<entry.length; ++i) log.append(i==0?"":",").append(entry[i]);
							log.append('\n');
						}
						edit.putString("log", log.toString());
					}
					edit.apply();
				}
				return;
			case 5:
				// Action 8 falls to the default case, so the snapshot is recorded on the executor
				// rather than the calling thread.
				PlaceTracker.ioExecutor.execute(new DelayedTask2(context, 8));
				return;
			case 6:
				PlaceTracker.recordSnapshot(this.context);
				return;
			case 7:
				SmartAppOrder.getInstance(this.context).resetWeights(7, -1);
				return;
			default:
				PlaceTracker.recordSnapshot(this.context);
				return;
		}
	}
}

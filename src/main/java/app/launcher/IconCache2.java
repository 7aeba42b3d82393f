/*
 * Loads app icons on one background thread into a small LruCache of 300 entries or a larger
 * IconCache, and builds profile-badged icons on demand. loadIcon stores each caller's callback in
 * pendingLoads under a cache key. Only the first request for a key submits an IconLoadTask, which
 * receives the chosen cache and the key, so concurrent requests for one icon share a single load.
 * preloadIcons warms the small cache by calling loadIcon with no callback for each app not already
 * cached.
 */
package app.launcher;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public abstract class IconCache2  {
    // Single background thread for icon loading
   public static final ExecutorService executor = Executors.newSingleThreadExecutor();
   public static final BinaryOperation iconLoader = new BinaryOperation(0);
   public static final BinaryOperation badgeLoader = new BinaryOperation(1);
   public static final Handler mainHandler = new Handler(Looper.getMainLooper());

   /**
    * LruCache counts one unit per entry unless sizeOf is overridden, so this holds up to 300
    * icons.
    */
   public static final LruCache smallCache = new LruCache(300);
    public static final IconCache bigCache = new IconCache(6291456);
    /**
     * Maps a cache key to the callbacks waiting on it; a key's presence means a load was started.
     * Every access synchronizes on this map.
     */
    public static final HashMap<String, List<Consumer>> pendingLoads = new HashMap<>();
    public static int pendingCount = 0;

    public static void loadIcon(Context context, AppEntry app, boolean big, Consumer callback) {
        LruCache cache = big ? bigCache : smallCache;
        // Big icons get a "#big" suffix, so the two sizes of one app never share a pending entry.
        String cacheKey = big ? app.key + "#big" : app.key;
        // The task is given the application context rather than the caller's context.
        Context appContext = context.getApplicationContext();
        boolean needsLoad = false;

        synchronized(pendingLoads) {
            // Only the first request for a key starts a load; later ones just queue their callback

            List<Consumer> callbacks = pendingLoads.get(cacheKey);

            if (callbacks == null) {
                needsLoad = true;
               callbacks = new ArrayList<>();
                pendingLoads.put(cacheKey, callbacks);
            }

            // A null callback, as sent by preloadIcons, still starts or joins the load but queues
            // nothing.
            if (callback != null) {
                callbacks.add(callback);
            }
        }

        if (!needsLoad) {
            return;
        }

        // The task is submitted after the lock is released, so pendingLoads is not held during the
        // executor call.
        executor.execute(new IconLoadTask(cache, app, big, appContext, cacheKey));
    }

    public static void preloadIcons(Context context, ArrayList apps) {
        for (Object entry : apps) {
            AppEntry app = (AppEntry) entry;
            // Only the small cache is checked; an app whose load is already pending is filtered
            // again by loadIcon.
            if (smallCache.get(app.key) == null) {
                loadIcon(context, app, false, null);
            }
        }
    }

    public static BitmapDrawable createBadgedIcon(Context context, AppEntry app, int sizeDp) {
        try {
            LauncherApps la = context.getSystemService(LauncherApps.class);

            // Walks the package's launcher activities in the app's profile to find the exact
            // component, because one package may list several activities.
            for (LauncherActivityInfo info : la.getActivityList(app.component.getPackageName(), app.user)) {
                if (info.getComponentName().equals(app.component)) {
                    Drawable badged = info.getBadgedIcon(0);
                    if (badged == null) {
                        return null;
                    }

                    float density = context.getResources().getDisplayMetrics().density;
                    // For example, 48 dp at density 2.75 gives 132 px for both sides of the square
                    // bitmap.
                    int sizePx = Math.round((float) sizeDp * density);
                    Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    badged.setBounds(0, 0, sizePx, sizePx);
                    badged.draw(canvas);
                    return new BitmapDrawable(context.getResources(), bitmap);
                }
            }
        } catch (RuntimeException e) {
            // A runtime failure from LauncherApps yields null, the same as a missing icon.
            return null;
        }

        // Reached when no listed activity matches the component.
        return null;
    }

}

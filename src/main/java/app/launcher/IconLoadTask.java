/*
 * Fills one icon into an LruCache, reusing a cached drawable or building one with IconCache2's
 * badgeLoader or iconLoader, then hands it to the callbacks waiting under its key.
 * IconCache2.pendingCount acts as a generation: it is read before the load and compared after,
 * both under the IconCache2 class lock, and a mismatch means the icon is not cached and the load
 * is retried. The pending entry is removed however the attempts end.
 */
package app.launcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import java.util.HashMap;
import java.util.List;

/**
 * Loads one icon off the UI thread, retrying up to three times when the cache
 * was cleared meanwhile; the icon is cached and handed to the waiting callbacks
 * only if no clear intervened.
 */
public final class IconLoadTask implements Runnable {

    public final LruCache cache;
    public final AppEntry app;
    public final boolean useLarge;
    public final Context context;
    public final String key;

    public IconLoadTask(LruCache cache, AppEntry app, boolean useLarge, Context context, String key) {
        this.cache = cache;
        this.app = app;
        this.useLarge = useLarge;
        this.context = context;
        this.key = key;
    }

    @Override
    public void run() {
        Drawable d = null;
        int gen = 0;
        boolean ok = false;
        int attempts = 0;
        // E.g. pendingCount changes during the first two loads and not the third: the third result
        // is cached and delivered; if it changes all three times, nothing is cached or posted.
        while (attempts < 3 && !ok) {
            synchronized (IconCache2.class) {
                gen = IconCache2.pendingCount;
                Drawable prior = (Drawable) cache.get(app.key);
                d = prior;
            }
            // The loader runs outside the lock, so a slow icon build does not block other threads
            // waiting on the IconCache2 lock.
            if (d == null) {
                java.util.function.BiFunction loader =
                        useLarge ? IconCache2.badgeLoader : IconCache2.iconLoader;
                d = (Drawable) loader.apply(context, app);
            }
            synchronized (IconCache2.class) {
                ok = gen == IconCache2.pendingCount;
                // A null drawable is never cached, and ok can be true with a null result, which
                // ends the loop without delivery.
                if (ok && d != null) cache.put(app.key, d);
            }
            attempts++;
        }
        List cbs;
        HashMap pl = IconCache2.pendingLoads;
        // The callbacks are removed under the map's own lock even when nothing will be delivered.
        synchronized (pl) { cbs = (List) pl.remove(key); }
        // gen travels with the callbacks to BackgroundTask, posted on mainHandler.
        if (ok && d != null && cbs != null && !cbs.isEmpty())
            IconCache2.mainHandler.post(new BackgroundTask(gen, cbs, d));
    }
}

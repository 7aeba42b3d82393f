/*
 * Runs one of four small jobs chosen by kind. left and right hold that job's inputs as untyped
 * objects, and update carries a number through to the result. The doodle path is chained: kind 1
 * reads and decodes a file, then posts a kind 2 task with the same update to the UI thread. The
 * default path computes usage times and an app ranking, then posts a DeferredTask with the results
 * to the activity's handler.
 */
package app.launcher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AtomicFile;

import com.torvitix.minimal.LockActivity;
import com.torvitix.minimal.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

/**
 * Steps run off or on the UI thread, chosen by {@code kind}: 0 delivers a loaded
 * icon, 1 reads a saved doodle, 2 shows it on the lock screen, any other value
 * loads usage and order for the app list.
 */
public final class BackgroundTask implements Runnable {
    /**
     * Must match the constructor used. The casts in run expect kind 0 to carry callbacks and a
     * drawable, kinds 1 and 2 a lock activity, and any other value the main activity with an
     * installed list.
     */
    public final int kind;
    public final Object left;
    public final Object right;
    public final int update;
    /** Bumped by each doodle stroke, so a saved doodle read after it is dropped. */
    public static int generation;

    public BackgroundTask(int update, List callbacks, Drawable drawable) {
        this.kind = 0;
        this.update = update;
        this.left = callbacks;
        this.right = drawable;
    }

    public BackgroundTask(Activity activity, Object payload, int update, int kind) {
        this.kind = kind;
        this.left = activity;
        this.right = payload;
        this.update = update;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0: {
            List<Consumer> callbacks = (List<Consumer>) left;
            Drawable drawable = (Drawable) right;

            // Drop the result if a newer load has started since.
            synchronized (IconCache2.class) {
                if (update != IconCache2.pendingCount) return;
            }

            for (Consumer callback : callbacks) callback.accept(drawable);
            return;
        }
        case 1: {
            Activity activity = (LockActivity) left;
            File source = (File) right;
            AtomicFile file = new AtomicFile(source);
            Bitmap bitmap;
            // AtomicFile.openRead falls back to the backup copy if an earlier write was
            // interrupted. A read error and an undecodable file both leave bitmap null, and then
            // nothing is posted.
            try (FileInputStream stream = file.openRead()) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (IOException e) {
                bitmap = null;
            }

            if (bitmap != null) activity.runOnUiThread(new BackgroundTask(activity, bitmap, update, 2));
            return;
        }
        case 2: {
            LockActivity activity = (LockActivity) left;
            Bitmap bitmap = (Bitmap) right;
            // The activity may have been destroyed while the file was being read; in that case the
            // bitmap is dropped.
            if (!activity.isDestroyed()) {
                activity.doodleView.restoreBitmap(bitmap, update);
            }
            return;
        }
        default: {
            MainActivity activity = (MainActivity) left;
            ArrayList<AppEntry> installed = (ArrayList<AppEntry>) right;
            int generation = update;
            HashMap newUsage = new HashMap<>();
            // An empty map is passed in here and then handed on, together with the merged result,
            // to the DeferredTask.
            HashMap merged = activity.homeModel.collectUsageTimes(installed, newUsage);
            AppState order = activity.smartOrder.rank(installed, activity.orderedApps(installed));
            // The work above runs on whatever thread calls run. Only the DeferredTask, posted
            // through mainHandler with the generation given at construction, reaches the UI.
            activity.mainHandler.post(new DeferredTask(activity, generation, merged, newUsage, order));
            return;
        }
        }
    }
}

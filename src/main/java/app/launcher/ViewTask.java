/*
 * Runs one of three small view actions on target, chosen by kind: a GameView redraw, marking a
 * DoodleView dirty, or running a WellbeingWatcher at once.
 */
package app.launcher;

import android.view.View;

import com.torvitix.minimal.DoodleView;
import com.torvitix.minimal.GameView;


public final class ViewTask implements Runnable {
    public final int kind;
    public final Object target;

    public ViewTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                View gameView = (GameView) target;
                if (!gameView.isDirty()) {
                    gameView.invalidate();
                    return;
                }
                return;
            case 1:
                ((DoodleView) target).dirty = true;
                return;
            default:
                WellbeingWatcher watcher = (WellbeingWatcher) target;
                // Removing pending posts of the watcher first means it runs now rather than also
                // at its scheduled time.
                watcher.handler.removeCallbacks(watcher);
                watcher.run();
                return;
        }
    }
}

/*
 * Runs the given action each time the window gains focus; losing focus does nothing, so the action
 * may run many times.
 */
package app.launcher;

import android.view.ViewTreeObserver;

public final class WindowFocusRunnableListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final Runnable action;

    public WindowFocusRunnableListener(final Runnable action) {
        this.action = action;
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        if (hasFocus) {
            action.run();
        }
    }
}

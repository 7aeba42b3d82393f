/*
 * Maps flings to MainActivity navigation. On the home page (kind 0), a mostly horizontal fling
 * opens the drawer while home slides out, an upward fling opens the drawer, and a downward fling
 * expands the notification shade. In the drawer (other kinds), a horizontal fling closes the
 * drawer or switches between personal and work apps, and a downward fling that started at the top
 * closes it. Each gesture needs at least 120 px of travel and 600 px/s of velocity, and a
 * horizontal one needs dx above 1.5 times dy. Returning false leaves the fling unhandled.
 */
package app.launcher;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.torvitix.minimal.MainActivity;

import java.lang.reflect.Method;

/**
 * Routes MainActivity fling gestures.
 */
public final class MainGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final int kind; // 0 = home page, other = app drawer
    public final MainActivity act;
    public MainGestureListener(MainActivity act, int kind) { this.kind = kind; this.act = act; }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            float dy, dx;
            switch (kind) {
            case 0: {
                // Without the down event there is no distance to measure.
                if (e1 == null) return false;
                dy = e2.getY() - e1.getY();
                dx = e2.getX() - e1.getX();
                // dx 200, dy 100, vx 800 counts as horizontal (200 > 150); with dy 150 it fails
                // (200 < 225) and falls to the vertical branch.
                if (Math.abs(dx) > 120 && Math.abs(dx) > Math.abs(dy) * 1.5f && Math.abs(vx) > 600) {
                    // A horizontal fling in the direction isSwipeBack rejects is left unhandled.
                    if (!act.isSwipeBack(dx)) return false;
                    // Counted even when the drawer is already visible and nothing animates.
                    MainActivity.countDrawerSwipe(act);
                    if (act.drawerPage.getVisibility() != View.VISIBLE) {
                        act.setWorkMode(false);
                        act.openDrawer(false);
                        // The drawer starts a quarter of its width off to the side that
                        // isSwipeBack(-1f) picks; a 1 000 px drawer starts at ±250.
                        float fromX = act.drawerPage.getWidth() * 0.25f * (act.isSwipeBack(-1f) ? 1 : -1);
                        act.drawerPage.animate().cancel();
                        act.drawerPage.setTranslationY(0);
                        act.drawerPage.setTranslationX(fromX);
                        act.drawerPage.animate().alpha(1f).translationX(0).setDuration(160).start();
                        // The home page slides out the other way while the drawer slides in.
                        act.homePage.setVisibility(View.VISIBLE);
                        act.homePage.setAlpha(1f);
                        act.homePage.setTranslationX(0);
                        act.homePage.animate().cancel();
                        act.homePage.animate().alpha(0f).translationX(-fromX)
                            .setDuration(160).withEndAction(new MainActionRunnable(act, 4)).start();
                    }
                } else {
                    // dy < 0 is an upward fling, which scrolls content down. A fling starting
                    // inside a home list that can still scroll that way is left to the list.
                    if (Math.abs(dy) < 120 || Math.abs(dy) < Math.abs(dx) || Math.abs(vy) < 600
                            || act.touchInsideHome
                                && (dy < 0 ? act.homeCanScrollDown : act.homeCanScrollUp)) {
                        return false;
                    }
                    if (dy < 0) {
                        MainActivity.countDrawerSwipe(act);
                        act.openDrawer(true);
                    } else {
                        // Expands the notification shade through StatusBarManager, looked up once.
                        try {
                            // The reflective lookup runs once per process through static fields; a
                            // failed lookup stores null, so later flings skip the call.
                            if (!MainActivity.expandPanelLookedUp) {
                                MainActivity.expandPanelLookedUp = true;
                                try {
                                    Class<?> c = Class.forName("android.app.StatusBarManager");
                                    MainActivity.expandPanelMethod = c.getMethod("expandNotificationsPanel");
                                } catch (ReflectiveOperationException | LinkageError ignored) {
                                    MainActivity.expandPanelMethod = null;
                                }
                            }
                            Object sb = act.getSystemService("statusbar");
                            Method expand = MainActivity.expandPanelMethod;
                            // Invoked only if the method's class matches the service object, and
                            // any reflective or runtime failure is ignored.
                            if (expand != null && sb != null
                                    && expand.getDeclaringClass().isInstance(sb)) {
                                expand.invoke(sb);
                            }
                        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
                    }
                }
                // Reported as handled even if the shade did not open.
                return true;
            }
            default:
            if (e1 == null) return false;
            dx = e2.getX() - e1.getX();
            dy = e2.getY() - e1.getY();
            if (Math.abs(dx) > 120 && Math.abs(dx) > Math.abs(dy) * 1.5f && Math.abs(vx) > 600) {
                boolean toWork = act.isSwipeBack(dx);
                // A fling that is not a back swipe, outside the work view, closes the drawer; any
                // other horizontal fling tries to switch profile.
                if (!toWork && !act.showingWork) {
                    // Closes the drawer, sliding out sideways.
                    act.hideKeyboard();
                    // Mirrors the offset the drawer opens from, so it leaves the way it came in.
                    float toX = act.drawerPage.getWidth() * 0.25f * (act.isSwipeBack(-1f) ? 1 : -1);
                    act.drawerPage.animate().cancel();
                    act.drawerPage.animate().alpha(0f).translationX(toX).setDuration(140)
                        .withEndAction(new SlideInAnimTask(act, toX)).start();
                } else {
                    // Does nothing without a work profile, or when the requested side is already
                    // shown.
                    if (act.workProfile == null || toWork == act.showingWork) return false;
                    act.setWorkMode(toWork);
                    // The list slides in 60 px from the side of the new profile and fades up from
                    // 0.4.
                    act.resultsList.setTranslationX(toWork ? 60 : -60);
                    act.resultsList.setAlpha(0.4f);
                    act.resultsList.animate().translationX(0).alpha(1f).setDuration(150).start();
                }
            } else {
                dy = e2.getY() - e1.getY();
                // Only downward flings (positive dy and vy) from the top close the drawer; dy 150
                // with dx 80 passes (150 ≥ 120), but dx 120 fails because 150 < 180.
                if (!act.touchStartedAtTop || dy < 120 || dy < Math.abs(dx) * 1.5f || vy < 600) return false;
                act.hideKeyboard();
                act.drawerPage.animate().cancel();
                act.drawerPage.animate().alpha(0f)
                        .translationY(act.drawerPage.getHeight() * 0.15f).setDuration(140)
                        .withEndAction(new MainActionRunnable(act, 3))
                        .start();
            }
            return true;
        }
    }
}

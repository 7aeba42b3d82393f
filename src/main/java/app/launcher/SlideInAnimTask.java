/*
 * Closes the drawer and resets its translation. The home page then starts fully transparent,
 * offsetX pixels left of place, and fades and slides to 0 over 140 ms.
 */
package app.launcher;

import com.torvitix.minimal.MainActivity;

/** Close the drawer and slide the home page in. */
public final class SlideInAnimTask implements Runnable {
    public final MainActivity activity;
    public final float offsetX;

    @Override
    public final void run() {
        activity.closeDrawer();
        activity.drawerPage.setTranslationX(0f);
        activity.homePage.setAlpha(0f);
        activity.homePage.setTranslationX(-offsetX);
        activity.homePage.animate()
                .alpha(1f).translationX(0f)
                .setDuration(140).start();
    }

    public SlideInAnimTask(final MainActivity activity, final float offsetX) {
        this.activity = activity;
        this.offsetX = offsetX;
    }
}

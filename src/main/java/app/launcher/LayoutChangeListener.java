/*
 * Handles layout changes in one of three ways chosen by mode. Mode 0 reapplies the quote gradient
 * on the main activity. Mode 1 re-renders a grid home screen, but only when the view's height
 * changed and the freshly computed grid differs from the stored metrics. Any other mode limits the
 * lock screen's doodle drawing to the area above the view.
 */
package app.launcher;

import android.app.Activity;
import android.view.View;

import com.torvitix.minimal.LockActivity;
import com.torvitix.minimal.MainActivity;

import java.util.Arrays;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int mode;
    public final Activity activity;

    public LayoutChangeListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch(mode) {
            case 0:
                ((MainActivity)activity).applyQuoteGradient();

                return;
            case 1:
                MainActivity main = (MainActivity)activity;

                // The cheap height check runs first, so the grid is recomputed only when the
                // height changed. Comparing the result with gridMetrics skips renderHome when the
                // grid came out the same.
                if (bottom - top != oldBottom - oldTop && main.isGridLayout() && !Arrays.equals(main.computeGridLayout(main.getHomeList().size()), main.gridMetrics)) {
                    main.renderHome();
                }

                return;
            default:
                LockActivity lockActivity = (LockActivity)activity;

                // The limit is the view's top minus 16 dp, clamped at 0. For example, with top at
                // 100 px and a density of 2, 16 dp is 32 px, so the limit is 68 px.
                lockActivity.doodleView.setDrawLimit(Math.max(0, top - lockActivity.dpToPx(16)));
        }

    }
}

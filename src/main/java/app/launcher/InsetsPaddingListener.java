/*
 * Keeps a lock screen's content clear of the system bars and display cutout whenever window insets
 * are applied: the view gets the inset on each side plus a fixed extra padding left and right, and
 * the paint bar's top margin is reset to sit 8 dp below the top inset.
 */
package app.launcher;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.torvitix.minimal.LockActivity;
import com.torvitix.minimal.R;

/** Pads the view for system bars and cutouts and moves the paint bar below the top inset. */
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {

    public final LockActivity activity;
    public final int padding;

    public InsetsPaddingListener(LockActivity activity, int padding) {
        this.activity = activity;
        this.padding = padding;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout());
        // The extra padding is horizontal only, so with a top inset of 80 px and padding 24 the
        // top padding stays 80 while the left becomes inset plus 24.
        v.setPadding(bars.left + padding, bars.top, bars.right + padding, bars.bottom);
        View paintBar = activity.findViewById(R.id.lock_paint_bar);
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) paintBar.getLayoutParams();
        lp.topMargin = bars.top + activity.dpToPx(8);
        // Changing the LayoutParams field alone does not start a new layout pass, so the bar would
        // keep its old position without this call.
        paintBar.requestLayout();
        return insets;
    }
}

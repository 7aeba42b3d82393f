/*
 * Turns window insets into padding: the view receiving the insets gets top and bottom padding, and
 * each padded view gets its base horizontal padding plus the left and right bar and cutout insets.
 */
package app.launcher;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener2 implements View.OnApplyWindowInsetsListener {
    public final View[] paddedViews;
    public final int[] paddings;

    public InsetsPaddingListener2(View[] paddedViews, int[] paddings) {
        this.paddedViews = paddedViews;
        this.paddings = paddings;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsets.Type.ime());
        // The bottom uses the larger of the bar inset and the keyboard inset; for example, bars 48
        // and keyboard 800 give 800.
        v.setPadding(0, bars.top, 0, Math.max(bars.bottom, ime.bottom));
        // paddings must be at least as long as paddedViews. The base values are re-added on each
        // call, so repeated inset passes do not stack.
        for (int i = 0; i < paddedViews.length; i++)
            paddedViews[i].setPadding(paddings[i] + bars.left, paddedViews[i].getPaddingTop(),
                    paddings[i] + bars.right, paddedViews[i].getPaddingBottom());
        // The insets are passed on unconsumed.
        return insets;
    }
}

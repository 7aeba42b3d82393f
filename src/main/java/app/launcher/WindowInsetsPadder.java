/*
 * Pads a view so its content clears the system bars and display cutout, and adds a fixed extra
 * padding on the left and right only.
 */
package app.launcher;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsPadder implements View.OnApplyWindowInsetsListener {
    public final int padding;

    public WindowInsetsPadder(int padding) {
        this.padding = padding;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int padding = this.padding;
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        v.setPadding(bars.left + padding, bars.top, padding + bars.right, bars.bottom);
        // The insets are returned unconsumed, so they keep propagating to child views.
        return insets;
    }
}

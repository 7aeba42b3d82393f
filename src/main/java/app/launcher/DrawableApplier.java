/*
 * Puts a loaded icon on a list row only if the row's tag still equals the entry key, because a
 * reused row may have moved on to another app by the time the icon arrives.
 */
package app.launcher;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.torvitix.minimal.MainActivity;

import java.util.function.Consumer;

/** Puts a loaded icon on the row if the row still shows the same app. */
public final class DrawableApplier implements Consumer<Drawable> {
    public final TextView textView;
    public final int iconSize;
    public final MainActivity activity;
    public final boolean tinted;
    public final AppEntry item;

    public DrawableApplier(MainActivity a, AppEntry item, TextView tv, boolean tinted, int iconSize) {
        activity = a;
        this.item = item;
        textView = tv;
        this.tinted = tinted;
        this.iconSize = iconSize;
    }

    @Override
    public void accept(Drawable d) {
        if (item.key.equals(textView.getTag())) {
            if (d != null) {
                // A new drawable from the constant state, then mutate, keeps the bounds and color
                // filter from changing other users of the same shared drawable.
                Drawable.ConstantState state = d.getConstantState();
                if (state != null) {
                    d = state.newDrawable(activity.getResources());
                }
                d = d.mutate();
                d.setBounds(0, 0, iconSize, iconSize);
                // A null filter clears any greyscale left from an earlier tinted use.
                d.setColorFilter(tinted ? MainActivity.greyscaleFilter : null);
                textView.setCompoundDrawablesRelative(d, null, null, null);
            }
        }
    }
}

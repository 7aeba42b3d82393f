/*
 * Applies a drawable delivered to accept onto an ImageView, but only while the view's tag still
 * equals the requested entry's key, so a view rebound to another entry isn't overwritten.
 */
package app.launcher;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.torvitix.minimal.MainActivity;

import java.util.function.Consumer;

public final class IconSetter implements Consumer {
    public final MainActivity activity;
    public final AppEntry request;
    public final ImageView imageView;

    public IconSetter(MainActivity context, AppEntry request, ImageView imageView) {
        this.activity = context;
        this.request = request;
        this.imageView = imageView;
    }

    @Override
    public final void accept(Object consumer) {
        Drawable icon = (Drawable) consumer;
        // Only set the icon if the view still shows the same entry.
        if (this.request.key.equals(imageView.getTag())) {
            Drawable copy = icon;
            if (icon != null) {
                // A drawable made from the constant state shares image data but is a separate
                // instance, so bounds and callbacks this ImageView sets leave the delivered one
                // alone. Without a constant state the delivered drawable is used as is, and a null
                // icon clears the image.
                Drawable.ConstantState constantState = icon.getConstantState();
                if (constantState != null) {
                    Resources resources = activity.getResources();
                    copy = constantState.newDrawable(resources);
                }
            }
            imageView.setImageDrawable(copy);
        }
    }
}

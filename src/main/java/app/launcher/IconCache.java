/*
 * Limits an in-memory icon cache by byte size rather than by entry count, so maxSize is a byte
 * budget.
 */
package app.launcher;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

public final class IconCache extends LruCache {
    public IconCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public final int sizeOf(Object key, Object value) {
        Drawable drawable = (Drawable) value;
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // The size is at least 1, so an empty bitmap still counts toward the limit. Drawables
            // without a bitmap are charged a flat 64 KiB.
            if (bitmap != null) return Math.max(1, bitmap.getByteCount());
        }
        return 64 * 1024;
    }
}

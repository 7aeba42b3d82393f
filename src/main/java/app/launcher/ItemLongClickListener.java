/*
 * Long-press handler for a single app view that opens the activity's app menu for the entry it was
 * built with; every mode value, 0 included, takes that same path, and the press is always reported
 * as consumed.
 */
package app.launcher;

import android.view.View;

import com.torvitix.minimal.MainActivity;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final MainActivity activity;
    public final AppEntry item;

    public ItemLongClickListener(final MainActivity activity, final AppEntry item, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public boolean onLongClick(final View v) {
        switch (mode) {
            case 0:
            default:
                activity.showAppMenu(item);
                return true;
        }
    }
}

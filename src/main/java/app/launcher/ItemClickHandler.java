/*
 * Handles list item clicks in one of two ways chosen by kind. Kind 0 treats target as the
 * MainActivity and passes the clicked home item on to it. Any other kind treats target as a list
 * of MenuEntry and runs the clicked entry's action.
 */
package app.launcher;

import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.widget.AdapterView;

import com.torvitix.minimal.MainActivity;

import java.util.ArrayList;

    public final class ItemClickHandler implements AdapterView.OnItemClickListener {
        public final int kind;
        public final Object target;

        public ItemClickHandler(Object obj, int i) {
            this.kind = i;
            this.target = obj;
        }

        @Override
        public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
            final int i2 = this.kind;
            Object obj = this.target;
            switch (i2) {
                case 0:
                    MainActivity mainActivity = (MainActivity) obj;
                    // The item at the clicked position is selected first and then opened.
                    mainActivity.launchSearchItem(mainActivity.homeAdapter.getItem(i));
                    mainActivity.launchApp(mainActivity.homeAdapter.getItem(i), view);
                    return;
                default:
                    ArrayList arrayList = (ArrayList) obj;
                    ColorMatrixColorFilter colorMatrixColorFilter = MainActivity.greyscaleFilter;
                    // A position outside the list, or a pinned entry, does nothing.
                    if (i >= 0 && i < arrayList.size() && !((MenuEntry) arrayList.get(i)).pinned) {
                        ((MenuEntry) arrayList.get(i)).action.run();
                    }
                    return;
            }
        }
    }

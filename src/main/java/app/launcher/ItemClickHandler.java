/*
 * Handles list item clicks in one of two ways chosen by kind. Kind 0 treats target as the
 * MainActivity and passes the clicked home item on to it. Any other kind treats target as a list
 * of MenuEntry and runs the clicked entry's action.
 */
package app.launcher;

import android.view.View;
import android.widget.AdapterView;

import com.torvitix.minimal.MainActivity;

import java.util.ArrayList;

    public final class ItemClickHandler implements AdapterView.OnItemClickListener {
        public final int kind;
        public final Object target;

        public ItemClickHandler(Object target, int kind) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
            switch (kind) {
                case 0:
                    MainActivity mainActivity = (MainActivity) target;
                    // The item at the clicked position is selected first and then opened.
                    mainActivity.launchSearchItem(mainActivity.homeAdapter.getItem(position));
                    mainActivity.launchApp(mainActivity.homeAdapter.getItem(position), view);
                    return;
                default:
                    ArrayList entries = (ArrayList) target;
                    // A position outside the list, or a pinned entry, does nothing.
                    if (position >= 0 && position < entries.size() && !((MenuEntry) entries.get(position)).pinned) {
                        ((MenuEntry) entries.get(position)).action.run();
                    }
                    return;
            }
        }
    }

/*
 * Refreshes a shown list dialog in place from a MenuSource. Each run has the source fill two
 * fresh lists and return a title. It then either dismisses the dialog or copies the new data into
 * the lists it shares with the dialog's adapter.
 */
package app.launcher;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public final class DialogRefresher implements Runnable {
        public final ArrayAdapter adapter;
        public final AlertDialog dialog;
        public final ArrayList items;
        public final ArrayList previous;
        public final MenuSource provider;

        public DialogRefresher(AlertDialog dialog, MenuSource source, ArrayList items, ArrayList previous, ArrayAdapter adapter) {
            this.dialog = dialog;
            this.provider = source;
            this.items = items;
            this.previous = previous;
            this.adapter = adapter;
        }

        @Override
        public void run() {
            // Once the dialog is no longer showing, a run does nothing.
            if (this.dialog.isShowing()) {
                ArrayList titles = new ArrayList();
                ArrayList actions = new ArrayList();
                String title = this.provider.buildItems(titles, actions);
                // A null title from the source closes the dialog instead of updating it.
                if (title == null) {
                    this.dialog.dismiss();
                    return;
                }
                this.items.clear();
                this.items.addAll(actions);
                // items is replaced on every run, but the title and the adapter notification
                // change only when the first list differs from the stored previous one.
                if (!titles.equals(this.previous)) {
                    this.previous.clear();
                    this.previous.addAll(titles);
                    this.dialog.setTitle(title);
                    this.adapter.notifyDataSetChanged();
                }
            }
        }
    }

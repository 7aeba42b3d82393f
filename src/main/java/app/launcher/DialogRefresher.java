/*
 * Refreshes a shown list dialog in place from a MenuSource. Each run has the source fill two
 * fresh lists and return a title. It then either dismisses the dialog or copies the new data into
 * the lists it shares with the dialog's adapter.
 */
package app.launcher;

import android.app.AlertDialog;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ArrayAdapter;

import com.torvitix.minimal.MainActivity;

import java.util.ArrayList;

public final class DialogRefresher implements Runnable {
        public final ArrayAdapter adapter;
        public final AlertDialog dialog;
        public final ArrayList items;
        public final ArrayList previous;
        public final MenuSource provider;

        public DialogRefresher(AlertDialog alertDialog, MenuSource source, ArrayList arrayList, ArrayList arrayList2, ArrayAdapter arrayAdapter) {
            this.dialog = alertDialog;
            this.provider = source;
            this.items = arrayList;
            this.previous = arrayList2;
            this.adapter = arrayAdapter;
        }

        @Override
        public void run() {
            ColorMatrixColorFilter colorMatrixColorFilter = MainActivity.greyscaleFilter;
            // Once the dialog is no longer showing, a run does nothing.
            if (this.dialog.isShowing()) {
                ArrayList arrayList = new ArrayList();
                ArrayList arrayList2 = new ArrayList();
                String buildItems = this.provider.buildItems(arrayList, arrayList2);
                // A null title from the source closes the dialog instead of updating it.
                if (buildItems == null) {
                    this.dialog.dismiss();
                    return;
                }
                this.items.clear();
                this.items.addAll(arrayList2);
                // items is replaced on every run, but the title and the adapter notification
                // change only when the first list differs from the stored previous one.
                if (!arrayList.equals(this.previous)) {
                    this.previous.clear();
                    this.previous.addAll(arrayList);
                    this.dialog.setTitle(buildItems);
                    this.adapter.notifyDataSetChanged();
                }
            }
        }
    }

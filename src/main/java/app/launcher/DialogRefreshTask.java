/*
 * In its first mode, installs loaded usage and rank data on the activity, reorders allApps
 * and refreshes the home adapter. In its other mode, the setup dialog is refreshed. The setup list
 * is rebuilt in place, and the dialog closes with a toast once every entry is pinned. Otherwise
 * the adapter is told the list changed. An empty list counts as all pinned.
 */
package app.launcher;

import android.app.AlertDialog;
import android.widget.BaseAdapter;

import com.torvitix.minimal.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

/** Apply loaded order data, or re-check the setup list and close the dialog once every step is done. */
public final class DialogRefreshTask implements Runnable {
    public final int mode;

    public final MainActivity activity;
    /**
     * Typed Object because the two modes store different things here: maps and an AppState in mode
     * 0, the dialog, its list and its adapter otherwise.
     */
    public final Object dialog, items, adapter;

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                activity.usageScores = (HashMap<String, Long>) dialog;
                activity.dailyUsage = (HashMap<String, Long>) items;
                activity.smartRanks = (AppState) adapter;
                activity.applyOrder(activity.allApps);
                activity.homeAdapter.applyFilter();
            }
            default -> {
                final AlertDialog dlg = (AlertDialog) dialog;
                final var list = (ArrayList<MenuEntry>) items;
                final BaseAdapter adapter = ((MenuAdapter) this.adapter);
                // A dismissed dialog needs no refresh, and notifying its adapter would be wasted
                // work.
                if (!dlg.isShowing()) return;
                // Clearing and refilling the same list object keeps the adapter, which holds this
                // list, in step with it.
                list.clear();
                list.addAll(activity.buildSetupItems());
                var allPinned = true;
                for (final var item : list)
                    if (!item.pinned) {
                        allPinned = false;
                        break;
                    }
                if (allPinned) {
                    dlg.dismiss();
                    activity.showToast("All set.");
                } else {
                    /// restricted settings still have to be allowed in App info
                    if (activity.hasPendingSetup(list))
                        list.add(0, new MenuEntry("Allow restricted settings, in App info", false, false, new MainActionRunnable(activity, 5)));
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public DialogRefreshTask(final MainActivity activity, final Object dialog, final Object items, final Object adapter, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
        this.items = items;
        this.adapter = adapter;
    }
}

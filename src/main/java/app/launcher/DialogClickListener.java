/*
 * Handles dialog button clicks for the main activity, with kind choosing the action and first and
 * second carrying its inputs. Kind 0 saves hidden-app choices, 1 renames an app, and any other
 * value runs a permission request. The clicked button index is ignored.
 */
package app.launcher;

import android.content.DialogInterface;
import android.widget.EditText;

import com.torvitix.minimal.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object first;
    public final Object second;

    public DialogClickListener(MainActivity activity, Object first, Object second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
        case 0:
            ArrayList<AppEntry> snapshot = (ArrayList<AppEntry>) first;
            boolean[] checked = (boolean[]) second;
            HashSet hidden = activity.homeModel.getHiddenPackages();
            for (int i = 0; i < snapshot.size(); ++i) {
                // Only unchecked rows are removed from the hidden set; checked rows are never
                // added here. checked must have at least snapshot.size() entries.
                if (!checked[i]) hidden.remove(snapshot.get(i).key);
            }
            // Stores a fresh copy, so the preference never holds the same set instance that was
            // just edited.
            activity.homeModel.prefs.edit().putStringSet("hidden", new HashSet(hidden)).apply();
            activity.refreshHome();
            return;

        case 1:
            AppEntry app = (AppEntry) first;
            EditText input = (EditText) second;
            activity.homeModel.renameItem(app, input.getText().toString());
            // Clears the label order before applyOrder runs over the full list, and only then is
            // the home screen redrawn.
            activity.labelOrder = null;
            activity.applyOrder(activity.allApps);
            activity.refreshHome();
            return;
        }

        String permission = (String) first;
        Runnable action = (Runnable) second;

        // The permission name and action are saved on the activity before the action runs, so both
        // are already set while it executes.
        activity.pendingPermissionName = permission;
        activity.pendingPermissionAction = action;
        action.run();
    }
}

/*
 * Handles two dialogs of the main screen, picked by kind. Kind 0 stores the WellbeingLevel chosen
 * from the array passed as data, reloads it, clears any temporary allowance, marks the tracker
 * dirty and refreshes status and home list. Any other kind resets the custom name of the AppEntry
 * passed as data and rebuilds the home order.
 */
package app.launcher;

import android.content.DialogInterface;

import com.torvitix.minimal.MainActivity;

public final class WellbeingChoiceListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final Object data;

    public WellbeingChoiceListener(MainActivity activity, Object data, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0: {
                WellbeingLevel[] levels = (WellbeingLevel[]) data;
                d.dismiss();
                WellbeingManager wellbeing = activity.wellbeing;
                WellbeingLevel level = levels[which];
                // which indexes the levels array, so the dialog rows must follow its order; the
                // level is stored by its enum name.
                wellbeing.prefs.edit().putString("wellbeing_level", level.name()).apply();
                wellbeing.invalidateCache();
                // A new level drops any temporary allowance.
                wellbeing.prefs.edit().remove("wellbeing_allow_package").remove("wellbeing_allow_kind")
                        .remove("wellbeing_allow_until_elapsed").apply();
                // The tracker is flagged only after the level and allowance changes are written.
                wellbeing.usageTracker.dirty = true;
                activity.updateWellbeingStatus();
                activity.homeAdapter.notifyDataSetChanged();
                break;
            }
            default: {
                AppEntry e = (AppEntry) data;
                // Passing null to renameItem, then dropping labelOrder before applyOrder, orders
                // the list afresh from allApps.
                activity.homeModel.renameItem(e, null);
                activity.labelOrder = null;
                activity.applyOrder(activity.allApps);
                activity.refreshHome();
                break;
            }
        }
    }
}

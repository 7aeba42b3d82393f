/*
 * Turns the confirmed app picker into the new list of home pins, saves it, marks the home as
 * seeded and redraws. Existing pins keep their order, unchecked listed apps drop out, and newly
 * checked apps are appended in list order, capped at 20.
 */
package app.launcher;

import android.content.DialogInterface;

import com.torvitix.minimal.MainActivity;

import java.util.ArrayList;

public final class AppSelectionListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final ArrayList labels;
    public final ArrayList entries;
    public final boolean[] checked;

    public AppSelectionListener(MainActivity activity, ArrayList labels,
                                ArrayList entries, boolean[] checked) {
        this.activity = activity;
        this.labels = labels;
        this.entries = entries;
        this.checked = checked;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        java.util.ArrayList<String> keep = new java.util.ArrayList<>();
        // Each item of labels is a current pin key; keys of apps absent from entries survive
        // untouched.
        for (Object item : labels) {
            String key = (String) item;
            // Keep a key unless its app is in the list and was unchecked.
            int i = -1;
            // A linear search per pin, so this pass costs pins times entries comparisons.
            for (int j = 0; j < entries.size(); j++) {
                if (((AppEntry) entries.get(j)).key.equals(key)) { i = j; break; }
            }
            if (i < 0 || checked[i]) keep.add(key);
        }
        // checked runs in parallel with entries and must be at least as long; the contains check
        // stops a pin that was already kept from being added twice.
        for (int i = 0; i < entries.size(); i++) {
            if (checked[i] && !keep.contains(((AppEntry) entries.get(i)).key))
                keep.add(((AppEntry) entries.get(i)).key);
        }
        // E.g. 23 kept keys: the toast shows and keys 21 to 23 are dropped, so newly checked apps
        // at the end go first.
        if (keep.size() > 20) {
            activity.showToast("Kept the first 20. A short home screen is a calm one.");
            keep = new java.util.ArrayList<>(keep.subList(0, 20));
        }
        activity.homeModel.savePins(keep);
        activity.homeModel.markSeeded();
        activity.renderHome();
    }
}

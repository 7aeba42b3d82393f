/*
 * Refreshes the home adapter after every edit of the search field; the before and during callbacks
 * are empty, so the adapter rebuilds once per change.
 */
package app.launcher;

import android.text.Editable;
import android.text.TextWatcher;

import com.torvitix.minimal.MainActivity;

public final class SearchTextWatcher implements TextWatcher {
    public SearchTextWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
       // Called after the Editable holds the new text, so the refresh sees the updated query.
       activity.homeAdapter.applyFilter();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public final MainActivity activity;
}

/*
 * Handles the search box's editor action. On Go, or on an Enter key release, it launches the first
 * filtered app if there is one; otherwise it starts a web search for the trimmed query text.
 */
package app.launcher;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.torvitix.minimal.MainActivity;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public SearchEditorActionListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
        final AppDrawerAdapter adapter = activity.homeAdapter;
        boolean enterPressed = actionId == EditorInfo.IME_ACTION_GO
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP);
        // The top result goes to launchSearchItem first and then to launchApp.
        if (enterPressed && adapter.filteredApps.size() > 0) {
            activity.launchSearchItem(adapter.getItem(0));
            activity.launchApp(adapter.getItem(0), null);
            return true;
        }
        String query = activity.searchBox.getText().toString().trim();
        if (enterPressed && !query.isEmpty()) {
            activity.webSearch(query);
            return true;
        }
        // Enter is still consumed when there is nothing to launch or search; any other action
        // returns false and is left to the default handling.
        return enterPressed;
    }
}

/*
 * Builds the long-press menu for an app in the drawer list. It looks up the entry at the pressed
 * position and offers Add to home or Remove from home, depending on whether the entry's component
 * key is already among the home items. Rename and Hide follow, the activity may append more
 * entries, and the menu opens as a dialog titled with the app's display name.
 */
package app.launcher;

import android.view.View;
import android.widget.AdapterView;

import com.torvitix.minimal.MainActivity;

public final class AppLongPressListener implements AdapterView.OnItemLongClickListener {
    public final MainActivity activity;

    public AppLongPressListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final AppEntry app = activity.homeAdapter.getItem(position);
        final boolean pinned = activity.homeModel.getPins().contains(app.key);

        // Labels and tasks are appended in pairs, so each label's position in choices matches its
        // task's position in actions.
        var choices = new java.util.ArrayList<String>();
        final var actions = new java.util.ArrayList<java.lang.Runnable>();
        if (pinned) {
            choices.add("Remove from home");
            actions.add(new MainActionTask(activity, app, 6));
        } else {
            choices.add("Add to home");
            actions.add(new MainActionTask(activity, app, 7));
        }
        choices.add("Rename");
        actions.add(new MainActionTask(activity, app, 8));
        choices.add("Hide");
        actions.add(new MainActionTask(activity, app, 9));
        activity.addAppMenuItems(app, choices, actions);

        new android.app.AlertDialog.Builder(activity)
                .setTitle(app.getDisplayName())
                .setItems(choices.toArray(new String[0]), new RunnableClickListener(actions, 1))
                .show();
        // Returning true consumes the long press.
        return true;
    }
}

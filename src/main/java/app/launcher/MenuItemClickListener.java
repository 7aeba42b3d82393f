/*
 * Adapter click listener that casts the action stored at the clicked row's position to Runnable
 * and runs it. It then runs onFinished so the caller can refresh the dialog.
 */
package app.launcher;

import java.util.ArrayList;

public final class MenuItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    public final ArrayList actions;

    public final DialogRefresher onFinished;

    public MenuItemClickListener(ArrayList actions, DialogRefresher onFinished) {
        this.actions = actions;
        this.onFinished = onFinished;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(android.widget.AdapterView adapterView, android.view.View view, int position, long id) {
        // Positions with no matching action are ignored, and onFinished is skipped for them too.
        if (0 <= position && position < this.actions.size()) {
            ((Runnable) this.actions.get(position)).run();
            this.onFinished.run();
        }
    }
}

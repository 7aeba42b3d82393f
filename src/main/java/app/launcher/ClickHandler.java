/*
 * Click listener whose behaviour depends on action. Values 0 and 1 both launch the AppEntry
 * payload through the MainActivity, passing the clicked view. Any other value treats the payload
 * as the TextView that shows the pending-setup count.
 */
package app.launcher;

import android.view.View;
import android.widget.TextView;

import com.torvitix.minimal.MainActivity;

public final class ClickHandler implements android.view.View.OnClickListener {
    public final MainActivity activity;

    public final Object payload;

    public final int action;

    public ClickHandler(MainActivity mainActivity, Object payload, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.payload = payload;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int countPendingSetup;
        switch (this.action) {
            case 0:
            case 1:
                this.activity.launchApp((AppEntry) this.payload, view);
                return;
            default:
                // The pending-setup count is recounted on each click rather than taken from the
                // shown text. With none left, the view is hidden. Otherwise its
                // text is refreshed, for example to 'Finish setup (2)', and the setup dialog
                // opens.
                TextView textView = (TextView) this.payload;
                countPendingSetup = this.activity.countPendingSetup();
                if (countPendingSetup == 0) {
                    textView.setVisibility(View.GONE);
                    return;
                } else {
                    textView.setText("Finish setup (" + countPendingSetup + ")");
                    this.activity.showSetupDialog();
                    return;
                }
        }
    }
}

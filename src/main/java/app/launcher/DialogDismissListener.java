/*
 * Resets MainActivity.wallpaperPromptShown to false whenever the dialog it is attached to is
 * dismissed, however that dismissal happens.
 */
package app.launcher;

import android.content.DialogInterface;

import com.torvitix.minimal.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity act;
    public DialogDismissListener(MainActivity act) { this.act = act; }
        @Override public void onDismiss(DialogInterface d) {
            act.wallpaperPromptShown = false;
        }
}

/*
 * Keeps a boolean array in step with a multi-choice dialog: each tick or untick writes isChecked
 * at the row's index. Every mode does the same, and the dialog must not have more rows than the
 * array.
 */
package app.launcher;

import android.content.DialogInterface;

public final class CheckChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    public final int mode;
    public final boolean[] checked;

    public CheckChoiceListener(boolean[] checked, int mode) {
        this.mode = mode;
        this.checked = checked;
    }

    @Override
    public void onClick(DialogInterface d, int which, boolean isChecked) {
        switch (mode) {
            case 0:
            default:
                checked[which] = isChecked;
        }
    }
}

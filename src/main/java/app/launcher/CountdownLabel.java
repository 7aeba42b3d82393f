/*
 * Ticks every 250 ms, so the shown seconds update several times per second. The view and the base
 * text are fixed at construction.
 */
package app.launcher;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Countdown that shows the remaining seconds on a label, then re-enables it and restores
 * the original text when done.
 */
public final class CountdownLabel extends CountDownTimer {
    public final TextView view;
    public final String text;

    public CountdownLabel(long totalMillis, TextView view, String text) {
        super(totalMillis, 250);
        this.view = view;
        this.text = text;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // The remaining time is rounded up to whole seconds: 1001 ms left shows 2s and 1000 ms
        // shows 1s.
        String label = text + " in " + (millisUntilFinished + 999) / 1000 + "s";
        view.setText(label);
    }

    @Override
    public final void onFinish() {
        // Only onFinish touches the enabled state; nothing in this class disables the view.
        view.setEnabled(true);
        view.setText(text);
    }
}

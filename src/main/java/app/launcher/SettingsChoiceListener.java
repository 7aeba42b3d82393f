/*
 * Handles the choices of settings dialogs on the main screen, with the action code fixed at
 * construction deciding what a click does. Action 0 reads the clicked row as a position in
 * LockStyles.lockStyles and saves that style to the "launcher" preferences. The other codes
 * ignore the row and instead start a task, reset the game files, change the wallpaper or open a
 * settings page, some of them through guardRestrictedSetting.
 */
package app.launcher;

import android.content.Context;
import android.content.DialogInterface;

import com.torvitix.minimal.GameView;
import com.torvitix.minimal.MainActivity;

import java.io.File;

public final class SettingsChoiceListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final int action;

    /**
     * Builds the handler for the lock style chooser, which is action 0.
     */
    public SettingsChoiceListener(MainActivity activity, String[] styles) {
        action = 0;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        switch (action) {
            case 0:
                // The row index is used directly as an index into lockStyles, so the dialog rows
                // must appear in the same order as that array.
                String s = LockStyles.lockStyles[which];
                d.dismiss();
                activity.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit()
                        .putString("lock_style", s).apply(); break;
            case 1:
                activity.executor.execute(new PendingAction(activity, 18));
                break;
            case 2: {
                File snake = new File(activity.getFilesDir(), "lock_snake.bin");
                File maze = new File(activity.getFilesDir(), "lock_maze.bin");
                // The generation counter is raised before the BackgroundTask3 for both game files is
                // queued on GameView's I/O executor.
                GameView.generation.incrementAndGet();
                GameView.ioExecutor.execute(new BackgroundTask3(snake, maze, 1));
                activity.showToast("The game AI starts again from scratch");
                break;
            }
            case 3:
                // Cases 3, 7 and 8 pass codes 1, 0 and 2 with PendingAction numbers 22, 1 and 0 to
                // guardRestrictedSetting, rather than executing the task directly as case 1 does
                // with task 18.
                activity.guardRestrictedSetting(1, "Permit access to app usage data",
                        new PendingAction(activity, 22));
                break;
            case 4:
                // Cases 4 and 5 differ only in the boolean passed to setBlackWallpaper.
                WallpaperBlanker.setBlackWallpaper(activity, true);
                break;
            case 5:
                WallpaperBlanker.setBlackWallpaper(activity, false);
                break;
            case 6:
                activity.openAppSettings();
                break;
            case 7:
                activity.guardRestrictedSetting(0, "Allow notification access",
                        new PendingAction(activity, 1));
                break;
            case 8:
                activity.guardRestrictedSetting(2, "Display over other apps",
                        new PendingAction(activity, 0));
                break;
            // Any unknown action code falls back to the same app settings page as case 6.
            default:
                activity.openAppSettings();
        }
    }

    public SettingsChoiceListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
}

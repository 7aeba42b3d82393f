/*
 * Handles a tap on an app in the pause screen: it starts the app's main activity for its user
 * through LauncherApps, records the launch in UsageRecorder and finishes the pause screen.
 */
package app.launcher;

import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.view.View;
import android.widget.Toast;

import com.torvitix.minimal.PauseActivity;

/**
 * Launches the chosen app, records the launch and closes the pause screen;
 * a failed launch shows a toast.
 */
public final class LaunchAppListener implements View.OnClickListener {

    public final PauseActivity activity;
    public final LauncherApps launcherApps;
    public final LauncherActivityInfo info;
    public final UsageRecorder recorder;

    public LaunchAppListener(PauseActivity activity, LauncherApps launcherApps,
                             LauncherActivityInfo info, UsageRecorder recorder) {
        this.activity = activity;
        this.launcherApps = launcherApps;
        this.info = info;
        this.recorder = recorder;
    }

    @Override
    public void onClick(View v) {
        try {
            // No source bounds or options are passed; recordLaunch follows in the same try, so a
            // launch that throws is never recorded.
            launcherApps.startMainActivity(info.getComponentName(), info.getUser(), null, null);
            recorder.recordLaunch(info.getComponentName(), info.getUser());
        } catch (RuntimeException ex) {
            Toast.makeText(activity, "Can't open that app", Toast.LENGTH_SHORT).show();
        }
        // finish runs after both success and failure, so the pause screen closes either way.
        activity.finish();
    }
}

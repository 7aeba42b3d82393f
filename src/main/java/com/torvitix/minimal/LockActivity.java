/*
 * Runs a lock screen activity shown over the keyguard, with the clock, alarm and charging line, a
 * social-usage status, notification app icons, media controls, a torch toggle, a camera shortcut
 * and a paint or game area, and hands every unlock to the system keyguard. onCreate wires views
 * and listeners once. Each onResume checks again whether the screen may stay, registers audio,
 * torch, broadcast and notification hooks, and schedules refreshes; onPause undoes those
 * registrations and saves game and doodle state. At several checkpoints the activity finishes
 * itself if the keyguard is found unlocked, the audio mode has left normal, or the notification
 * helper is disconnected or suppressing. Static fields hold per-process state shared across
 * instances: the foreground instance, the torch camera id, the usage snapshot and one background
 * executor.
 */
package com.torvitix.minimal;

import app.launcher.BackNavigationCallback;
import app.launcher.BackgroundTask;
import app.launcher.BackgroundTask2;
import app.launcher.BinaryOperation;
import app.launcher.BitmapSaveTask;
import app.launcher.CallModeListener;
import app.launcher.CompatUtils;
import app.launcher.InsetsPaddingListener;
import app.launcher.KeyguardDismissWatcher;
import app.launcher.LayoutChangeListener;
import app.launcher.LockClickListener;
import app.launcher.LockStyles;
import app.launcher.LockSwipeListener;
import app.launcher.LockTask;
import app.launcher.LockTorchCallback;
import app.launcher.MediaSessionWatcher;
import app.launcher.NotificationSortComparator;
import app.launcher.PlaceTracker;
import app.launcher.ActiveSessionsListener;
import app.launcher.AlarmSoundCallback;
import app.launcher.ScreenReceiver;
import app.launcher.SettingsMenu;
import app.launcher.Task;
import app.launcher.WellbeingLevel;
import app.launcher.WellbeingManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Custom lock screen shown over the keyguard. Unlocking always goes through
 * the system keyguard via {@link KeyguardManager#requestDismissKeyguard}.
 */
public class LockActivity extends Activity implements Task {


    /**
     * Text form of the per-package count map that was last rendered; refreshNotifications compares
     * against it and skips rebuilding the icon row when nothing changed.
     */
    public String lastNotificationSummary;
    public View mediaView;
    public TextView mediaTitle;
    public TextView mediaArtist;
    public TextView mediaPreviousButton;
    public TextView mediaPlayPauseButton;
    public TextView mediaNextButton;
    public LinearLayout notificationContainer;
    /**
     * Controller whose session is shown, with mediaCallback registered on it; null when no session
     * is chosen or media updates are stopped.
     */
    public MediaController mediaController;
    /**
     * Null means media updates are stopped, and chooseMediaController then ignores any session
     * list it receives.
     */
    public ActiveSessionsListener sessionsListener;
    public final LockTask refreshRunnable = new LockTask(this, 2);
    public final MediaSessionWatcher mediaCallback = new MediaSessionWatcher(this);
    public ImageView torchButton;
    public String torchCameraId;
    /**
     * Mirrors the torch state reported through setTorchState, so a tap handler can tell which way
     * to switch.
     */
    public boolean torchOn;
    public final LockTorchCallback torchCallback = new LockTorchCallback(this);

    public TextView statusText;
    public TextView infoText;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on notificationContainer by execute with a 150 ms delay; the remove-then-post there
     * collapses bursts of calls into one run.
     */
    public final LockTask recheckRunnable = new LockTask(this, 1);

    /**
     * Starts at -1, so the first resume resets drawing and game unless the pending counter is
     * itself -1; later resumes reset only when the counter moved.
     */
    public int lastSettingsVersion = -1;
    public final AlarmSoundCallback audioModeCallback = new AlarmSoundCallback(this);
    /**
     * Set in onResume before the audio callbacks are added, so onPause removes them only when they
     * were added.
     */
    public boolean audioCallbackRegistered;
    public CallModeListener modeChangedListener;
    public boolean screenReceiverRegistered;
    public final ScreenReceiver screenReceiver = new ScreenReceiver(this, 0);

    public DoodleView doodleView;
    public TextView drawToggleText;
    public TextView doneText;
    public GameView gameView;
    public TextView styleText;
    public boolean drawing;
    public boolean doodleLoading;


    /**
     * Last known usage total, shown at once while a fresh snapshot is computed; volatile because
     * it is read on the UI thread and may be written by work on ioExecutor.
     */
    public static volatile long lastUsageMillis;
    public static final AtomicBoolean snapshotInFlight = new AtomicBoolean();
    /**
     * Result of the one-time flash camera lookup, kept for the whole process; null when no camera
     * reports a flash or the lookup failed.
     */
    public static String torchCameraIdCache;
    public static boolean cameraChecked;
    /**
     * One worker thread shared by every instance, so doodle saves, doodle loads and usage
     * snapshots run one at a time in the order submitted.
     */
    public static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Keeps requestUnlock from stacking keyguard dismiss requests; cleared again on each resume.
     */
    public boolean dismissPending;
    public GestureDetector gestureDetector;
    /**
     * Decided on each ACTION_DOWN and kept for the rest of that gesture, so one gesture is never
     * split between the swipe detector and the child views.
     */
    public boolean intercepting;
    public boolean inStatusBarArea;

    /**
     * Weak so a finished activity can still be collected; onCreate sets it and onDestroy clears it
     * only if it still points at the instance being destroyed.
     */
    public static WeakReference foregroundActivity = new WeakReference(null);
    /**
     * Static, so a prompt already made for the current pending counter is not made again by a
     * recreated activity in the same process.
     */
    public static int lastFingerprintVersion = -1;

    /**
     * True only while an instance is referenced and not finishing; a destroyed instance has
     * already cleared the reference, and a finishing one fails the second check.
     */
    public static boolean isShowing() {
        LockActivity lockActivity = (LockActivity) foregroundActivity.get();
        return lockActivity != null && !lockActivity.isFinishing();
    }

    /**
     * Updates icon, opacity and spoken label together so the three never disagree; the dimmed 0.7
     * alpha marks the off state.
     */
    public static void setTorchState(LockActivity activity, boolean on) {
        activity.torchOn = on;
        activity.torchButton.setImageResource(on ? R.drawable.ic_torch_on : R.drawable.ic_torch);
        activity.torchButton.setAlpha(on ? 1.0f : 0.7f);
        activity.torchButton.setContentDescription(on ? "Torch on. Tap to turn off." : "Torch");
    }

    /**
     * Six retry delays in milliseconds; onResume posts one refresh task per entry, so state that
     * settles a few seconds after the screen turns on is still picked up.
     */
    public static final long[] refreshDelaysMs =
            {150, 400, 800, 1500, 2500, 4000};

    /**
     * Builds the view tree and wires every listener once per instance; registrations that must be
     * undone on pause are left to onResume.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window appear above the keyguard; it must be set before the first frame is
        // drawn or the activity would stay behind the lock.
        setShowWhenLocked(true);
        foregroundActivity = new WeakReference(this);
        setContentView(R.layout.activity_lock);
        notificationContainer = findViewById(R.id.lock_notifications);
        statusText = findViewById(R.id.lock_status);
        infoText = findViewById(R.id.lock_info);
        findViewById(R.id.lock_camera).setOnClickListener(new LockClickListener(this, 6));

        // Draws edge to edge; the insets listener below pads the root itself, starting from the
        // left padding captured before any inset is applied, so repeated inset passes do not add
        // up.
        getWindow().setDecorFitsSystemWindows(false);

        drawToggleText = findViewById(R.id.lock_clear);
        View root = findViewById(R.id.lock_root);
        int baseLeft = root.getPaddingLeft();
        root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this, baseLeft));

        doodleView = findViewById(R.id.lock_doodle);
        View lockBar = findViewById(R.id.lock_bar);
        lockBar.addOnLayoutChangeListener(new LayoutChangeListener(this, 2));

        doneText = findViewById(R.id.lock_done);
        drawToggleText.setOnClickListener(new LockClickListener(this, 0));
        doneText.setOnClickListener(new LockClickListener(this, 1));

        gameView = findViewById(R.id.lock_game);
        gameView.setListener(new SettingsMenu(this, 5));
        styleText = findViewById(R.id.lock_style);
        styleText.setOnClickListener(new LockClickListener(this, 2));
        applyLockStyle();

        mediaView = findViewById(R.id.lock_media);
        mediaTitle = findViewById(R.id.lock_media_title);
        mediaArtist = findViewById(R.id.lock_media_artist);
        mediaPreviousButton = findViewById(R.id.lock_media_previous);
        mediaPlayPauseButton = findViewById(R.id.lock_media_play);
        mediaNextButton = findViewById(R.id.lock_media_next);
        mediaPreviousButton.setOnClickListener(new LockClickListener(this, 3));
        mediaPlayPauseButton.setOnClickListener(new LockClickListener(this, 4));
        mediaNextButton.setOnClickListener(new LockClickListener(this, 5));

        torchButton = findViewById(R.id.lock_torch);
        // Look up a camera with a flash once per process.
        if (!cameraChecked) {
            CameraManager cameraManager = getSystemService(CameraManager.class);
            try {
                String cameraId = null;
                for (String id : cameraManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                    if (Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                        cameraId = id;
                        break;
                    }
                }
                torchCameraIdCache = cameraId;
            } catch (CameraAccessException | RuntimeException ignored) {
            }
            cameraChecked = true;
        }
        // A null id hides the torch button for good in this instance, and onResume and onPause
        // then skip the torch callback.
        torchCameraId = torchCameraIdCache;
        if (torchCameraId == null) {
            torchButton.setVisibility(View.GONE);
        } else {
            torchButton.setOnClickListener(new LockClickListener(this, 7));
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Swipes shorter than 48 dp are not taken as swipes; on a density-3 screen that is 144 px.
        float swipeMinimumDistance = displayMetrics.density * 48.0f;
        ViewConfiguration viewConfiguration = ViewConfiguration.get(this);
        gestureDetector = new GestureDetector(this,
                new LockSwipeListener(this, swipeMinimumDistance, viewConfiguration.getScaledMinimumFlingVelocity()));
        // Long-press detection is off so holding a finger still never counts as a gesture the
        // detector consumes.
        gestureDetector.setIsLongpressEnabled(false);


        findViewById(R.id.lock_unlock).setOnClickListener(new LockClickListener(this, 8));
        // On API 33 and later back is also delivered through the dispatcher callback; older
        // versions reach onBackPressed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            CompatUtils.registerBackCallback(getOnBackInvokedDispatcher(), new BackNavigationCallback(this, 0));
        }
    }

    /**
     * Finishes only if not already finishing and shouldClose agrees; the caller's reason is logged
     * with ", closing" appended.
     */
    public final void closeIfInterrupted(String reason) {
        if (!isFinishing() && shouldClose()) {
            LockStyles.logEvent(this, reason.concat(", closing"));
            finish();
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // ACTION_DOWN: the touch counts for swiping if it lands no higher than 16 dp above the top
        // of the bottom bar, or anywhere when neither the doodle nor the game is taking input.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Swipes are taken near the bottom bar, or anywhere while not drawing or playing.
            int[] barLocation = new int[2];
            findViewById(R.id.lock_bar).getLocationOnScreen(barLocation);
            inStatusBarArea = event.getRawY() >= barLocation[1] - dpToPx(16);
            intercepting = inStatusBarArea || !drawing && !gameView.playing;
        }
        // Once the detector claims the gesture, children receive a copy turned into ACTION_CANCEL
        // so any press or stroke in progress is dropped; the copy keeps the original event
        // unchanged, and it is recycled after dispatch.
        if (intercepting && gestureDetector.onTouchEvent(event)) {
            MotionEvent obtain = MotionEvent.obtain(event);
            obtain.setAction(3);
            super.dispatchTouchEvent(obtain);
            obtain.recycle();
            return true;
        }
        return super.dispatchTouchEvent(event);

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Drops the refresh retries and rechecks posted on the handler so none runs against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (foregroundActivity.get() == this) {
            foregroundActivity = new WeakReference(null);
        }
    }

    @Override
    public final void onBackPressed() {

        // Back never simply leaves the lock screen; it starts the same keyguard dismissal as the
        // unlock button.
        requestUnlock();
    }


    // Close once the screen is on and the keyguard is no longer locked.
    @Override
    public final void onStop() {
        super.onStop();
        // Media updates stop before the checks below, whether or not the activity then finishes.
        stopMediaUpdates();
        PowerManager powerManager = getSystemService(PowerManager.class);
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        // Screen off or keyguard still locked keeps the activity for the next time the screen
        // comes on.
        if (powerManager != null && !powerManager.isInteractive()) {
            return;
        }
        if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
            return;
        }
        finish();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Regaining focus is a checkpoint for noticing that the device was unlocked beneath
            // this window.
            closeIfUnlocked();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        PowerManager powerManager = getSystemService(PowerManager.class);
        // True when the screen is on, and also when no PowerManager is available.
        boolean interactive = !(powerManager != null && !powerManager.isInteractive());
        // Screen on with the keyguard unlocked or no KeyguardManager means nothing is left to
        // cover, so the activity finishes before registering anything.
        if (interactive && (keyguardManager == null || !keyguardManager.isKeyguardLocked())) {
            LockStyles.logEvent(this, "resume: not locked, closing");
            finish();
            return;
        }
        if (!LockStyles.canShowLockScreen(this)) {
            LockStyles.logEvent(this, "resume: no longer allowed, closing");
            finish();
            return;
        }
        // The ringing or call check runs only with the screen on; while it is off the activity
        // stays ready for the next wake.
        if (interactive && shouldClose()) {
            LockStyles.logEvent(this, "resume: alarm or call ringing, closing");
            finish();
            return;
        }
        audioCallbackRegistered = true;
        // The time and date are hidden while the screen is off; INVISIBLE keeps their space, so
        // the layout does not shift on wake.
        setClockVisible(interactive);
        if (interactive) {
            PlaceTracker.onResume(this);
        }
        AudioManager audioManager = getSystemService(AudioManager.class);
        if (audioManager != null) {
            audioManager.registerAudioPlaybackCallback(audioModeCallback, handler);
            // The audio mode listener exists only on API 31 and later; on older versions only the
            // playback callback is registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                modeChangedListener = new CallModeListener(this, 0);
                audioManager.addOnModeChangedListener(getMainExecutor(), modeChangedListener);
            }
        }

        // Clears the guard so the unlock button works again after a dismissal request that did not
        // unlock.
        dismissPending = false;

        LockStyles.logEvent(this, "shown");
        applyLockStyle();
        gameView.setRunning(true);

        if (interactive) {
            // Clears earlier retries and rechecks before posting new ones, so repeated resumes
            // never stack copies; the six tasks run at 150, 400, 800, 1500, 2500 and 4000 ms.
            handler.removeCallbacksAndMessages(null);
            for (long delay : refreshDelaysMs) {
                handler.postDelayed(new LockTask(this, 0), delay);
            }
        }
        int pendingCount = LockStyles.pendingCount;
        // A changed pending counter turns drawing mode and game play off, leaving the next session
        // in its idle state.
        if (pendingCount != lastSettingsVersion) {
            lastSettingsVersion = pendingCount;
            setDrawing(false);
            gameView.setPlaying(false);
        }
        maybePromptFingerprint();
        if (torchCameraId != null) {
            // Each registration in this method is paired with a removal in onPause; the null
            // handler means the torch callback runs on the calling thread's looper.
            getSystemService(CameraManager.class).registerTorchCallback(torchCallback, null);
        }
        IntentFilter intentFilter = new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED");
        intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        intentFilter.addAction("android.app.action.NEXT_ALARM_CLOCK_CHANGED");
        intentFilter.addAction("android.intent.action.TIME_TICK");
        // Flag 4 is Context.RECEIVER_NOT_EXPORTED, so only the system and this app can deliver
        // these; TIME_TICK arrives once a minute.
        registerReceiver(screenReceiver, intentFilter, 4);
        screenReceiverRegistered = true;

        // Joins NotificationCenter's collection so it can reach this instance while shown; onPause
        // removes it.
        NotificationCenter.pendingNotices.add(this);
        refreshNotifications();

        if (interactive) {
            // Media session work starts only with the screen on; stopMediaUpdates removes this
            // post again.
            mediaView.post(refreshRunnable);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cancels any pending notification recheck so it cannot run while paused.
        notificationContainer.removeCallbacks(recheckRunnable);
        stopMediaUpdates();
        PlaceTracker.onPause(this);
        AudioManager audioManager = getSystemService(AudioManager.class);
        // Removes the audio callbacks only if onResume added them; resume can finish early, before
        // they were added.
        if (audioManager != null && audioCallbackRegistered) {
            audioManager.unregisterAudioPlaybackCallback(audioModeCallback);
            CallModeListener callModeListener = modeChangedListener;
            if (callModeListener != null) {
                audioManager.removeOnModeChangedListener(callModeListener);
            }
            modeChangedListener = null;
        }
        audioCallbackRegistered = false;
        gameView.setRunning(false);
        // Game state is saved on every pause, after the game loop is stopped.
        gameView.saveState();

        // Save the doodle in the background if it changed; an empty drawing is saved as a 1x1 bitmap.
        Bitmap saveBitmap = null;
        DoodleView doodleView = this.doodleView;
        if (doodleView.dirty) {
            Bitmap bitmap = doodleView.drawingBitmap;
            if (bitmap != null) {
                // The dirty flag is cleared before the save is queued, so a later pause saves
                // again only after a new change.
                doodleView.dirty = false;
                if (doodleView.hasDrawing) {
                    // A read-only copy is saved so the worker thread writes a fixed image while
                    // the view may keep painting into its own bitmap.
                    saveBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                } else {
                    saveBitmap =  Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

                }
            }

        }
        if (saveBitmap != null) {
            boolean save = !doodleView.hasDrawing;
            File drawingFile = new File(getFilesDir(), "lock_doodle.png");
            BitmapSaveTask saveTask = new BitmapSaveTask(drawingFile, saveBitmap, save, this.doodleView);
            ioExecutor.execute(saveTask);
        }
        // The receiver is unregistered only when the flag says it was registered, since an early
        // finish in onResume skips registration.
        if (screenReceiverRegistered) {
            screenReceiverRegistered = false;
            unregisterReceiver(screenReceiver);
        }
        if (torchCameraId != null) {
            getSystemService(CameraManager.class).unregisterTorchCallback(torchCallback);
        }
        NotificationCenter.pendingNotices.remove(this);
    }

    /**
     * Closes when the audio mode is anything other than MODE_NORMAL (ringtone, call or
     * communication), or when the notification service is not connected, or when it asks for
     * suppression.
     */
    public final boolean shouldClose() {
        AudioManager audioManager = getSystemService(AudioManager.class);
        if (audioManager != null && audioManager.getMode() != 0) {
            return true;
        }
        return !NotificationCenter.isConnected() || NotificationCenter.shouldSuppress();
    }

    /**
     * Starts the keyguard dismissal once per pending counter when the user turned on
     * "lock_fingerprint_first" and the device is secure and still locked, with the screen on and
     * no call or suppression.
     */
    public final void maybePromptFingerprint() {
        PowerManager powerManager = getSystemService(PowerManager.class);
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        boolean interactive = powerManager != null && powerManager.isInteractive();
        if (!interactive || keyguardManager == null) return;
        AudioManager audioManager = getSystemService(AudioManager.class);
        boolean busy = audioManager != null && audioManager.getMode() != 0;
        // These early returns leave lastFingerprintVersion untouched, so a later resume can still
        // prompt for the same counter.
        if (busy || NotificationCenter.shouldSuppress()) return;
        // Prompt at most once per settings version.
        int pendingCount = LockStyles.pendingCount;
        if (lastFingerprintVersion == pendingCount) {
            return;
        }
        if (!LockStyles.getLauncherPrefs(this).getBoolean("lock_fingerprint_first", false)) {
            return;
        }
        if (!keyguardManager.isDeviceSecure() || !keyguardManager.isDeviceLocked()) {
            return;
        }
        // Recorded before the request, so even a cancelled prompt is not repeated for this
        // counter.
        lastFingerprintVersion = pendingCount;

        requestUnlock();
    }


    /**
     * Finishes when the screen is on, or no PowerManager exists, and the keyguard is no longer
     * locked; a missing KeyguardManager keeps the activity.
     */
    public final void closeIfUnlocked() {
        if (isFinishing()) {
            return;
        }
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        PowerManager powerManager = getSystemService(PowerManager.class);
        boolean interactive = powerManager == null || powerManager.isInteractive();
        if (!interactive || keyguardManager == null || keyguardManager.isKeyguardLocked()) {
            return;
        }
        LockStyles.logEvent(this, "unlocked underneath, closing");
        finish();
    }


    /**
     * Called through the Task interface: closes when shouldClose holds, otherwise schedules one
     * debounced recheck 150 ms later.
     */
    @Override
    public final void execute() {
        if (shouldClose()) {
            LockStyles.logEvent(this, "alarm or call started, closing");
            finish();
        } else {
            notificationContainer.removeCallbacks(recheckRunnable);
            notificationContainer.postDelayed(recheckRunnable, 150);
        }
    }


    /**
     * Keeps the flag, the doodle view's input mode, the toggle label and the done button in step;
     * dispatchTouchEvent reads the flag to decide on swiping.
     */
    public final void setDrawing(boolean drawing) {
        this.drawing = drawing;
        doodleView.setPainting(drawing);
        drawToggleText.setText(drawing ? "clear" : "draw");
        drawToggleText.setContentDescription(drawing ? "Clear drawing" : "Draw on the lock screen");
        doneText.setVisibility(drawing ? View.VISIBLE : View.GONE);
    }

    /**
     * INVISIBLE rather than GONE, so the views below do not move when the clock reappears.
     */
    public final void setClockVisible(boolean visible) {
        int vis = visible ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.lock_time).setVisibility(vis);
        findViewById(R.id.lock_date).setVisibility(vis);
    }

    /**
     * Rebuilds the usage status, the alarm and charging line, and the row of notification app
     * icons; the icon row is redrawn only when the per-package counts change.
     */
    public final void refreshNotifications() {
        WellbeingManager wellbeingManager = WellbeingManager.getInstance(this);
        WellbeingLevel level = wellbeingManager.getLevel();
        // Without a level or usage access the status line is hidden; otherwise the cached total
        // shows first and a background snapshot refreshes it.
        if (level == null || !wellbeingManager.hasUsageAccess()) {
            statusText.setVisibility(View.GONE);
        } else {
            updateSocialStatus(level, lastUsageMillis);
            // Only one usage snapshot is computed at a time.
            if (snapshotInFlight.compareAndSet(false, true)) {
                ioExecutor.execute(new BackgroundTask2(this, wellbeingManager, level, 0));
            }
        }
        updateAlarmAndBattery();
        ArrayList<StatusBarNotification> notifications = new ArrayList<>();
        NotificationListenerService notificationListenerService = NotificationCenter.instance;
        if (notificationListenerService != null) {
            // Notifications are collected only if the system setting allows them on the lock
            // screen (missing setting counts as allowed) and no device admin sets
            // KEYGUARD_DISABLE_SECURE_NOTIFICATIONS; a null admin queries the combined
            // policy.
            if (Settings.Secure.getInt(getContentResolver(), "lock_screen_show_notifications", 1) != 0) {
                DevicePolicyManager devicePolicyManager = getSystemService(DevicePolicyManager.class);
                if (devicePolicyManager == null || (devicePolicyManager.getKeyguardDisabledFeatures(null) & DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS) == 0) {
                    NotificationListenerService.RankingMap currentRanking;
                    // Ranking or the active list can throw while the listener is unbinding; the
                    // failure is treated as no data rather than crashing the lock screen.
                    try {
                        currentRanking = notificationListenerService.getCurrentRanking();
                    } catch (RuntimeException unused) {
                        currentRanking = null;
                    }
                    // One Ranking object is reused and refilled by each getRanking call below.
                    NotificationListenerService.Ranking ranking = new NotificationListenerService.Ranking();
                    ArrayList<StatusBarNotification> importantNotifications = new ArrayList<>();
                    Context context = NotificationCenter.instance;
                    if (context != null) {
                        String packageName = context.getPackageName();
                        NotificationListenerService listener = NotificationCenter.instance;
                        StatusBarNotification[] active = null;
                        if (listener != null) {
                            try {
                                active = listener.getActiveNotifications();
                            } catch (RuntimeException unused) {
                                active = null;
                            }
                        }
                        if (active == null) {
                            active = new StatusBarNotification[0];
                        }
                        // Skip our own notifications and group summaries.
                        for (StatusBarNotification statusBarNotification : active) {
                            Notification notification = statusBarNotification.getNotification();
                            if (!packageName.equals(statusBarNotification.getPackageName())) {
                                // Group summaries are skipped so a group is not counted twice.
                                if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                                    CharSequence title = notification.extras.getCharSequence("android.title");
                                    String titleText = title == null ? "" : title.toString();
                                    if (titleText.isEmpty()) {
                                        // Without a title, keep the notification only if it has text.
                                        CharSequence body = notification.extras.getCharSequence("android.bigText");
                                        if (body == null) {
                                            body = notification.extras.getCharSequence("android.text");
                                        }
                                        String bodyText = body != null ? body.toString() : "";
                                        if (bodyText.isEmpty()) {
                                            continue;
                                        }
                                    }
                                    importantNotifications.add(statusBarNotification);
                                }
                            }
                        }
                        importantNotifications.sort(new NotificationSortComparator(1));
                    }
                    // Respect per-user, per-notification and per-channel lock screen visibility.
                    for (StatusBarNotification next : importantNotifications) {
                        // Dropped when posted for another user, marked VISIBILITY_SECRET,
                        // missing from the ranking, on API below 31, overridden to secret, or in a
                        // channel whose lock screen visibility is secret.
                        if (!next.getUser().equals(android.os.Process.myUserHandle())
                                || next.getNotification().visibility == Notification.VISIBILITY_SECRET || currentRanking == null
                                || !currentRanking.getRanking(next.getKey(), ranking)
                                || Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ranking.getLockscreenVisibilityOverride() == Notification.VISIBILITY_SECRET
                                || ranking.getChannel() != null && ranking.getChannel().getLockscreenVisibility() == Notification.VISIBILITY_SECRET) {
                            continue;
                        }
                        notifications.add(next);
                    }
                }
            }
        }
        // Keyed by package in first-seen order of the sorted list; each value is the count shown
        // beside that app's icon.
        LinkedHashMap<String, Integer> summary = new LinkedHashMap<>();
        HashMap<String, StatusBarNotification> firstOf = new HashMap<>();
        for (StatusBarNotification notification : notifications) {
            summary.merge(notification.getPackageName(), 1, new BinaryOperation(3));
            // Keeps the first notification per package, used below for its package name and small
            // icon.
            firstOf.putIfAbsent(notification.getPackageName(), notification);
        }
        String summaryString = summary.toString();
        // Equal count maps leave the row untouched, even if the notifications behind them changed
        // or the screen width differs.
        if (summaryString.equals(lastNotificationSummary)) {
            return;
        }
        lastNotificationSummary = summaryString;
        notificationContainer.removeAllViews();
        if (notifications.isEmpty()) {
            notificationContainer.setVisibility(View.GONE);
            return;
        }
        PackageManager packageManager = getPackageManager();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Before the first layout the root is 0 wide, so the screen width is used instead.
        int width = findViewById(R.id.lock_root).getWidth();
        if (width <= 0) {
            width = displayMetrics.widthPixels;
        }
        // Width in dp less 104 dp of side space; a 1080 px screen at density 2.75 is about 392.7
        // dp, leaving about 288.7 dp for icons.
        float availableDp = ((width / displayMetrics.density) - 64) - 40;
        int shownCount = 0;
        for (Map.Entry<String, Integer> entry : summary.entrySet()) {
            // 38 dp is the 30 dp icon plus its 8 dp end margin; a count label adds its 10 sp text
            // in dp plus 14 dp of padding, so 62 dp at a font scale of 1.
            float costDp = 38;
            if (entry.getValue() > 1) {
                costDp += (10.0f * displayMetrics.scaledDensity / displayMetrics.density) + 14;
            }
            // At most six apps, then a "+N" label for the rest.
            if (shownCount == 6 || costDp > availableDp) {
                // The label counts every app not drawn; with 9 apps and 6 shown it reads "+3".
                notificationContainer.addView(createCountLabel("+" + (summary.size() - shownCount), 16));
                break;
            } else {
                availableDp -= costDp;
                StatusBarNotification first = firstOf.get(entry.getKey());
                String appLabel = entry.getKey();
                try {
                    // Falls back to the package name when the app label cannot be found.
                    appLabel = String.valueOf(packageManager.getApplicationLabel(packageManager.getApplicationInfo(appLabel, 0)));
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                ImageView imageView = new ImageView(this);
                int iconSize = dpToPx(30);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                layoutParams.setMarginEnd(dpToPx(8));
                imageView.setLayoutParams(layoutParams);
                // Zero saturation draws every app icon in grayscale.
                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setSaturation(0);
                imageView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                try {
                    imageView.setImageDrawable(packageManager.getApplicationIcon(first.getPackageName()));
                } catch (PackageManager.NameNotFoundException missingApp) {
                    // Fall back to the notification's small icon, tinted.
                    Notification notification = first.getNotification();
                    Icon smallIcon = notification.getSmallIcon();
                    Drawable drawable = null;
                    if (smallIcon != null) {
                        try {
                            Bundle extras = notification.extras;
                            Parcelable parcelable = extras == null ? null : extras.getParcelable("android.appInfo");
                            // For a resource icon, when the notification carries the matching
                            // ApplicationInfo, the drawable is read from that app's resources,
                            // otherwise the Icon loads itself.
                            if (smallIcon.getType() == Icon.TYPE_RESOURCE && (parcelable instanceof ApplicationInfo)
                                    && ((ApplicationInfo) parcelable).packageName.equals(smallIcon.getResPackage())) {
                                drawable = getPackageManager().getResourcesForApplication((ApplicationInfo) parcelable).getDrawable(smallIcon.getResId(), null);
                            } else {
                                drawable = smallIcon.loadDrawable(this);
                            }
                        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
                        }
                    }
                    if (drawable != null) {
                        // mutate gives this view its own drawable state, so the tint does not
                        // spread to other users of the same drawable.
                        drawable = drawable.mutate();
                        drawable.setTint(getColor(R.color.text));
                        imageView.setImageDrawable(drawable);
                    } else {
                        imageView.setImageResource(android.R.drawable.sym_def_app_icon);
                    }
                }
                imageView.setAlpha(0.85f);

                imageView.setContentDescription(appLabel);

                notificationContainer.addView(imageView);
                // A count is drawn only for apps with more than one notification, matching the
                // extra width charged earlier.
                if (entry.getValue() > 1) {
                    notificationContainer.addView(createCountLabel(String.valueOf(entry.getValue()), 15));
                }
                shownCount++;
            }
        }
        notificationContainer.setVisibility(View.VISIBLE);
    }


    /**
     * Builds the secure still-image camera intent, pinned to the first matching app that has
     * ApplicationInfo.FLAG_SYSTEM; with no such app the intent stays implicit and any
     * handler may be chosen.
     */
    public final Intent secureCameraIntent() {

        // Prefer a system camera app that handles the secure still-image action.
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(new Intent("android.media.action.STILL_IMAGE_CAMERA_SECURE"), 0);
        Intent newIntent = new Intent("android.media.action.STILL_IMAGE_CAMERA_SECURE");
        for (ResolveInfo resolveInfo : resolveInfoList) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if ((activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                newIntent.setClassName(activityInfo.packageName, activityInfo.name);
                break;
            }
        }
        return newIntent;
    }



    /**
     * Rounds to the nearest pixel: 30 dp at density 2.75 is 82.5, which becomes 83 px.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Size is in sp, so the label follows the user's font scale; the 14 dp end padding is part of
     * the width refreshNotifications charges per label.
     */
    public final TextView createCountLabel(String text, int sp) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(sp);
        textView.setTextColor(getColor(R.color.text_dim));
        textView.setTypeface(Typeface.create("sans-serif-light", 0));
        textView.setPadding(0, 0, dpToPx(14), 0);
        return textView;
    }


    public final void updateSocialStatus(WellbeingLevel wellbeingLevel, long lastUsedMillis) {
        statusText.setVisibility(View.VISIBLE);
        TextView textView = statusText;
        long limitMillis = wellbeingLevel.limitMillis;
        // A total at or above the limit shows the done message; otherwise both durations use
        // non-breaking spaces so neither is split across lines.
        String formatted = lastUsedMillis >= limitMillis
                ? "Today's social time is done."
                : "Social today " + WellbeingManager.formatDuration(lastUsedMillis).replace(' ', '\u00a0') + " of " + WellbeingManager.formatDuration(limitMillis).replace(' ', '\u00a0');
        textView.setText(formatted);
    }


    /**
     * Negative skips back, positive skips forward, zero toggles play and pause; does nothing
     * without a controller, and runtime errors from the controller are ignored.
     */
    public final void controlMedia(int direction) {
        if (mediaController != null) {
            try {
                MediaController.TransportControls controls = mediaController.getTransportControls();
                PlaybackState playbackState = mediaController.getPlaybackState();
                if (direction < 0) {
                    controls.skipToPrevious();
                } else if (direction > 0) {
                    controls.skipToNext();
                } else if (playbackState == null || playbackState.getState() != PlaybackState.STATE_PAUSED) {
                    controls.pause();
                } else {
                    controls.play();
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * The first call sets the guard and asks the system keyguard to dismiss; further calls do
     * nothing until onResume clears the guard.
     */
    public final void requestUnlock() {
        if (dismissPending) {
            return;
        }
        dismissPending = true;
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);

        keyguardManager.requestDismissKeyguard(this, new KeyguardDismissWatcher(this));
    }

    /**
     * Reads the chosen style and shows the doodle, the game or neither; "paint" starts a one-time
     * background load of the saved doodle, and any other style turns drawing off.
     */
    public final void applyLockStyle() {
        String lockStyle = LockStyles.getLockStyle(this);
        boolean isPaint = lockStyle.equals("paint");
        if (isPaint && !doodleLoading) {
            doodleLoading = true;
            File drawingFile = new File(getFilesDir(), "lock_doodle.png");
            BackgroundTask task = new BackgroundTask(this, drawingFile, BackgroundTask.generation, 1);
            ioExecutor.execute(task);
        }
        if (!isPaint) {
            setDrawing(false);
        }
        doodleView.setVisibility(isPaint ? View.VISIBLE : View.GONE);
        drawToggleText.setVisibility(isPaint ? View.VISIBLE : View.GONE);
        // Game kind: "maze" gives 1, "snake" gives 2, any other style gives 0, which hides the
        // game while keeping its space.
        int kind = 1;
        if (!lockStyle.equals("maze")) {
            if (lockStyle.equals("snake")) {
                kind = 2;
            } else {
                kind = 0;
            }
        }
        gameView.setKind(kind);
        gameView.setVisibility(kind == 0 ? View.INVISIBLE : View.VISIBLE);
        styleText.setText(lockStyle + " ›");
        styleText.setContentDescription("Lock screen style: " + lockStyle + ". Tap for the next style.");
    }
    public final void chooseMediaController(List<MediaController> list) {

        // A null listener means updates were stopped, so a late session list cannot attach a
        // controller to a paused screen.
        if (sessionsListener == null) {
            return;
        }
        // Prefer an active session, else the first one.
        MediaController mediaController = null;
        if (list != null) {
            for (MediaController controller : list) {
                if (isActive(controller)) {
                    mediaController = controller;
                    break;
                }
            }
            // With no active session the first one is used, which updateMediaView then hides if it
            // is not active; a null or empty list clears the controller.
            if (mediaController == null && !list.isEmpty()) {
                mediaController = list.get(0);
            }
        }
        setActiveController(mediaController);
    }

    /**
     * The callback is moved from the old controller to the new one before the view is refreshed,
     * so only the shown session reports changes.
     */
    public final void setActiveController(MediaController mediaController) {
        MediaSessionWatcher mediaSessionWatcher = mediaCallback;
        if (this.mediaController != null) {
            this.mediaController.unregisterCallback(mediaSessionWatcher);
        }
        this.mediaController = mediaController;
        if (mediaController != null) {
            mediaController.registerCallback(mediaSessionWatcher, handler);
        }
        updateMediaView();
    }

    /**
     * Hides the media block unless the controller is active; isActive also guarantees a non-null
     * playback state for the code below.
     */
    public final void updateMediaView() {
        MediaController control = mediaController;
        if (!isActive(control)) {
            mediaView.setVisibility(View.GONE);
            return;
        }

        PlaybackState playbackState = control.getPlaybackState();
        MediaMetadata metadata = control.getMetadata();
        String title = firstText(metadata, "android.media.metadata.TITLE", "android.media.metadata.DISPLAY_TITLE");
        String artist = firstText(metadata, "android.media.metadata.ARTIST", "android.media.metadata.ALBUM_ARTIST", "android.media.metadata.DISPLAY_SUBTITLE");
        // Empty title: the app's label is shown, or the package name when the label cannot be
        // found.
        if (title.isEmpty()) {
            // No title: show the app's label instead.
            PackageManager packageManager = getPackageManager();
            String packageName = control.getPackageName();
            try {
                packageName = String.valueOf(packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)));
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            title = packageName;
        }
        mediaTitle.setText(title);
        mediaArtist.setText(artist);
        mediaArtist.setVisibility(artist.isEmpty() ? View.GONE : View.VISIBLE);


        // The button shows the action a tap performs: "play" while paused, "pause" otherwise,
        // matching controlMedia.
        int state = playbackState.getState();
        mediaPlayPauseButton.setText(state == PlaybackState.STATE_PAUSED ? "play" : "pause");
        mediaPlayPauseButton.setContentDescription(state == PlaybackState.STATE_PAUSED ? "Play" : "Pause");
        long actions = playbackState.getActions();
        // An unsupported button is disabled and dimmed to 0.35.
        boolean hasPrevious = (actions & PlaybackState.ACTION_SKIP_TO_PREVIOUS) != 0;
        mediaPreviousButton.setEnabled(hasPrevious);
        mediaPreviousButton.setAlpha(hasPrevious ? 1.0f : 0.35f);
        boolean hasNext = (actions & PlaybackState.ACTION_SKIP_TO_NEXT) != 0;
        mediaNextButton.setEnabled(hasNext);
        mediaNextButton.setAlpha(hasNext ? 1.0f : 0.35f);
        mediaView.setContentDescription(artist.isEmpty() ? "Playing: " + title : "Playing: " + title + ", " + artist);
        mediaView.setVisibility(View.VISIBLE);
    }

    /**
     * Null controller or state is inactive; playing, fast-forwarding, rewinding, buffering,
     * connecting and skipping states are active; stopped, none and error are not.
     */
    public static boolean isActive(MediaController mediaController) {
        PlaybackState playbackState = mediaController == null ? null : mediaController.getPlaybackState();
        if (playbackState == null) {
            return false;
        }
        int state = playbackState.getState();
        if (state != PlaybackState.STATE_PAUSED) {
            return (state == PlaybackState.STATE_PLAYING || state == PlaybackState.STATE_FAST_FORWARDING
                    || state == PlaybackState.STATE_REWINDING || state == PlaybackState.STATE_BUFFERING
                    || state == PlaybackState.STATE_CONNECTING || state == PlaybackState.STATE_SKIPPING_TO_PREVIOUS
                    || state == PlaybackState.STATE_SKIPPING_TO_NEXT || state == PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM);
        }
        return SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime() < 600000; // paused within the last ten minutes
    }

    /**
     * Returns the first value among the keys, in order, that is not blank after trimming; with
     * TITLE "  " and DISPLAY_TITLE "Song" it returns "Song", and null metadata or no match gives
     * "".
     */
    public static String firstText(MediaMetadata mediaMetadata, String... keys) {
        if (mediaMetadata != null) {
            for (String key : keys) {
                CharSequence text = mediaMetadata.getText(key);
                if (text != null && text.toString().trim().length() > 0) {
                    return text.toString().trim();
                }
            }
        }
        return "";
    }

    /**
     * Called from both onPause and onStop; every step checks for null and then clears the field,
     * so a second call does nothing.
     */
    public final void stopMediaUpdates() {
        mediaView.removeCallbacks(refreshRunnable);
        if (sessionsListener != null) {
            MediaSessionManager mediaSessionManager = getSystemService(MediaSessionManager.class);
            if (mediaSessionManager != null) {
                mediaSessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
            }
            sessionsListener = null;
        }
        MediaController mediaController = this.mediaController;
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaCallback);
        }
        this.mediaController = null;
    }

    /**
     * Builds the info line from the next alarm, if within a day, and the charging state, joined by
     * a dot; the line is hidden when both are missing.
     */
    public final void updateAlarmAndBattery() {


        StringBuilder sb = new StringBuilder();
        AlarmManager alarmManager = getSystemService(AlarmManager.class);
        AlarmManager.AlarmClockInfo nextAlarmClock = alarmManager == null ? null : alarmManager.getNextAlarmClock();
        // Show the next alarm only if it is within a day.
        if (nextAlarmClock != null && nextAlarmClock.getTriggerTime() - System.currentTimeMillis() < 86400000) {

            String fmt = DateFormat.is24HourFormat(this) ? "EEE HH:mm" : "EEE h:mm a";

            sb.append("Alarm ");
            sb.append(DateFormat.format(fmt, nextAlarmClock.getTriggerTime()));
        }
        // A null receiver only reads the last sticky battery broadcast and registers nothing, so
        // there is nothing to unregister.
        Intent intent = registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        if (intent != null) {

            int plugged = intent.getIntExtra("plugged", 0);
            int level = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", 100);
            // Shown only while plugged in and with a known level; on battery the charging part is
            // left out.
            if (plugged != 0 && level >= 0) {
                if (sb.length() > 0) {
                    sb.append("  ·  ");
                }
                // Level scaled to a percentage: level 45 of scale 50 gives 90, shown as "Charging
                // 90%"; 100 or more shows "Charged".
                int pct = Math.round((level * 100.0f) / scale);
                sb.append(pct >= 100 ? "Charged" : "Charging " + pct + "%");
            }


        }
        infoText.setVisibility(sb.length() == 0 ? View.GONE : View.VISIBLE);
        infoText.setText(sb);
    }
}

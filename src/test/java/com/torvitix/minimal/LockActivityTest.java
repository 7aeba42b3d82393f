/*
 * Drives LockActivity, and the screen-off path that starts it, under Robolectric; allowLock first
 * grants the home role, overlay drawing, a locked keyguard and a connected NotificationCenter.
 * Tests feed notifications through the listener's callbacks and its shadow's active list, then
 * idle or advance the main looper so the tasks those callbacks post run before the assertions.
 * RankedListener and Commands replace framework methods only in the tests that name them in
 * @Config, giving the listener a ranking and recording transport commands. Static state such as
 * NotificationCenter.instance, LockActivity.cameraChecked and GameView's save times is set
 * explicitly where a test depends on it.
 */
package com.torvitix.minimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.role.RoleManager;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.launcher.LockStyles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The lock screen as LockStyles launches it. */
@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

    /** The launcher is the home app, may draw over apps, the keyguard is up and the listener is bound. */
    static NotificationCenter allowLock() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_HOME);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        NotificationCenter listener = Robolectric.buildService(NotificationCenter.class).create().get();
        // onListenerConnected sets NotificationCenter.instance and posts a dispatch task and a log
        // task to the main handler; idling the looper runs both before the caller goes on.
        listener.onListenerConnected();
        ShadowLooper.idleMainLooper();
        return listener;
    }

    /** A notification of pkg as the system hands it to the listener. */
    static android.service.notification.StatusBarNotification posted(String pkg, int id, Notification n) {
        // pkg fills both the package and the op-package slots; tag, uid, pid, override group key
        // and post time are null or zero, and the user is this process's own.
        return new android.service.notification.StatusBarNotification(pkg, pkg, id, null, 0, 0, n, android.os.Process.myUserHandle(), null, 0);
    }

    static LockActivity show() {
        // setup() takes the activity through create, start, resume and visible; idling afterwards
        // runs what those callbacks posted to the main thread.
        LockActivity a = Robolectric.buildActivity(LockActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** The listener under test, whose ranking knows every notification added here (Robolectric's is always empty). */
    @org.robolectric.annotation.Implements(android.service.notification.NotificationListenerService.class)
    public static class RankedListener extends org.robolectric.shadows.ShadowNotificationListenerService {
        /**
         * Each notification added through the shadow gets a Ranking here, and getCurrentRanking
         * returns them all, so ranking lookups by key succeed.
         */
        static final java.util.ArrayList<android.service.notification.NotificationListenerService.Ranking> ranked = new java.util.ArrayList<>();

        @Override
        public String addActiveNotification(android.service.notification.StatusBarNotification sbn) {
            String key = super.addActiveNotification(sbn);
            android.service.notification.NotificationListenerService.Ranking r = new android.service.notification.NotificationListenerService.Ranking();
            // Ranking offers no setter for its key, so the private mKey field is set by reflection
            // to the key the shadow returned.
            ReflectionHelpers.setField(r, "mKey", key);
            ranked.add(r);
            return key;
        }

        @Override
        @org.robolectric.annotation.Implementation
        protected android.service.notification.NotificationListenerService.RankingMap getCurrentRanking() {
            // RankingMap is built by reflection through its Ranking[] constructor, carrying every
            // Ranking added so far.
            return ReflectionHelpers.callConstructor(android.service.notification.NotificationListenerService.RankingMap.class,
                    ReflectionHelpers.ClassParameter.from(android.service.notification.NotificationListenerService.Ranking[].class,
                            ranked.toArray(new android.service.notification.NotificationListenerService.Ranking[0])));
        }
    }

    /** Without the notification listener bound, the lock screen closes itself again. */
    @Test
    public void closesWithoutNotificationAccess() {
        // With instance null, isConnected reports false, and the activity is expected to be
        // finishing right after setup.
        NotificationCenter.instance = null;
        assertTrue(show().isFinishing());
    }

    /** Screen off starts the lock screen through the receiver MainActivity registers; disabled, nothing starts. */
    @Test
    public void screenOffStartsLockWhenEnabled() {
        // Starting MainActivity registers the screen-off receiver that launches the lock screen.
        MainActivity home = MainActivityTest.start();
        allowLock();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent it returns, so the null check after the second
        // broadcast sees only launches made since.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), started.getComponent().getClassName());
        // With lock_screen_enabled turned off in the launcher prefs, the same broadcast must start
        // nothing.
        LockStyles.getLauncherPrefs(home).edit().putBoolean("lock_screen_enabled", false).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** With the screen off, a lock screen skipped for the listener, an alarm or a call starts once that has passed. */
    @Test
    @org.robolectric.annotation.Config(shadows = RankedListener.class)
    public void skippedLockIsRetried() {
        MainActivity home = MainActivityTest.start();
        // The listener object stays, but clearing instance makes the app see it as unbound, so the
        // first screen-off start is skipped.
        NotificationCenter listener = allowLock();
        NotificationCenter.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        // A non-interactive PowerManager means the screen is off, the state in which a skipped
        // lock screen is retried.
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Reconnecting sets instance and posts a dispatch task; idling runs it, and the skipped
        // lock screen starts.
        listener.onListenerConnected();
        ShadowLooper.idleMainLooper();
        assertEquals(LockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Notification alarm = new Notification.Builder(app, "alarms").setCategory(Notification.CATEGORY_ALARM)
                .setSmallIcon(android.R.drawable.sym_def_app_icon).build();
        android.service.notification.StatusBarNotification ringing = posted("com.example.clock", 3, alarm);
        // The alarm goes into the shadow's active list, which getActiveNotifications returns, so
        // shouldSuppress finds CATEGORY_ALARM and the next screen-off start is skipped.
        String key = shadowOf(listener).addActiveNotification(ringing);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Cancelling drops the alarm from the active list; onNotificationRemoved then posts a
        // dispatch task and, for the alarm category, a log task with event 0, after which the
        // retried lock screen starts.
        listener.cancelNotification(key);
        listener.onNotificationRemoved(ringing);
        ShadowLooper.idleMainLooper();
        assertEquals(LockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        AudioManager audio = home.getSystemService(AudioManager.class);
        // With the audio mode in a call, the screen-off start is skipped again.
        audio.setMode(AudioManager.MODE_IN_CALL);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Setting the mode back to MODE_NORMAL, with no listener callback at all, is enough for
        // the retry once the looper idles.
        audio.setMode(AudioManager.MODE_NORMAL);
        ShadowLooper.idleMainLooper();
        assertEquals(LockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Time, date and the charging line show; the unlock button dismisses; an incoming call closes it. */
    @Test
    public void showsClockAndCloses() {
        allowLock();
        // A sticky broadcast is delivered to receivers registered later, so the activity reads it
        // on start: plugged 1, level 45 of scale 50 gives 45 * 100 / 50 = 90, shown as "Charging
        // 90%".
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("plugged", 1).putExtra("level", 45).putExtra("scale", 50));
        LockActivity a = show();
        assertFalse(a.isFinishing());
        // Robolectric never tells the views that the window became visible, which starts the clocks.
        a.findViewById(R.id.lock_time).onVisibilityAggregated(true);
        a.findViewById(R.id.lock_date).onVisibilityAggregated(true);
        assertTrue(((TextView) a.findViewById(R.id.lock_time)).getText().length() > 0);
        assertTrue(((TextView) a.findViewById(R.id.lock_date)).getText().length() > 0);
        assertEquals("Charging 90%", a.infoText.getText().toString());
        // Finishing is checked only after the keyguard reports unlocked, the state the click asks
        // for.
        a.findViewById(R.id.lock_unlock).performClick();
        shadowOf(a.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        assertTrue(a.isFinishing());
        // b is first shown while the keyguard is unlocked, then shown again after it is locked,
        // and only that second instance is tested.
        LockActivity b = show();
        shadowOf(b.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        b = show();
        // With the audio mode ringing, closeIfInterrupted("call") is expected to finish the
        // activity; the mode is reset to normal afterwards.
        b.getSystemService(AudioManager.class).setMode(AudioManager.MODE_RINGTONE);
        b.closeIfInterrupted("call");
        assertTrue(b.isFinishing());
        b.getSystemService(AudioManager.class).setMode(AudioManager.MODE_NORMAL);
    }

    /** Posted notifications show as app icons; a removed one goes again; a call closes the lock screen. */
    @Test
    @org.robolectric.annotation.Config(shadows = RankedListener.class)
    public void notificationsShowAndGo() {
        NotificationCenter listener = allowLock();
        LockActivity a = show();
        Notification n = new Notification.Builder(a, "chat").setContentTitle("Hi").setSmallIcon(android.R.drawable.sym_def_app_icon).build();
        android.service.notification.StatusBarNotification chat = posted("com.example.chat", 1, n);
        // The chat notification is added to the active list, and to RankedListener's ranking,
        // before the callback, so the refresh the callback triggers can find it.
        String key = shadowOf(listener).addActiveNotification(chat);
        listener.onNotificationPosted(chat);
        // The looper is advanced 200 ms rather than only idled, so work posted with a delay of up
        // to 200 ms also runs.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        LinearLayout icons = a.findViewById(R.id.lock_notifications);
        assertEquals(View.VISIBLE, icons.getVisibility());
        assertEquals(1, icons.getChildCount());
        listener.cancelNotification(key);
        listener.onNotificationRemoved(chat);
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        // With its only notification gone, the icon row is hidden rather than left empty.
        assertEquals(View.GONE, icons.getVisibility());
        Notification call = new Notification.Builder(a, "calls").setContentTitle("Ringing")
                .setCategory(Notification.CATEGORY_CALL).setSmallIcon(android.R.drawable.sym_def_app_icon).build();
        android.service.notification.StatusBarNotification ringing = posted("com.example.phone", 2, call);
        shadowOf(listener).addActiveNotification(ringing);
        // A posted CATEGORY_CALL notification also makes NotificationCenter post a log task with
        // event 3, and the lock screen is expected to close.
        listener.onNotificationPosted(ringing);
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    /** The style button cycles the styles, and the choice is kept. */
    @Test
    public void styleButtonCyclesAndIsKept() {
        allowLock();
        LockActivity a = show();
        String first = LockStyles.getLockStyle(a);
        a.findViewById(R.id.lock_style).performClick();
        // The expected style is one index past the current one, wrapping with % 4: from index 3
        // the next is index 0.
        String next = LockStyles.lockStyles[(java.util.Arrays.asList(LockStyles.lockStyles).indexOf(first) + 1) % 4];
        assertEquals(next, LockStyles.getLockStyle(a));
        // A fresh lock screen labels the button with the saved style followed by " ›", which shows
        // that the choice outlived the first activity.
        assertEquals(next + " \u203a", ((TextView) show().findViewById(R.id.lock_style)).getText().toString());
    }

    /** Transport controls under test, where commands are recorded (Robolectric's session never gets them). */
    @org.robolectric.annotation.Implements(android.media.session.MediaController.TransportControls.class)
    public static class Commands {
        /**
         * Commands are recorded in call order; the media test clears this list before its clicks.
         */
        static final java.util.ArrayList<String> sent = new java.util.ArrayList<>();

        @org.robolectric.annotation.Implementation
        protected void pause() { sent.add("pause"); }

        @org.robolectric.annotation.Implementation
        protected void skipToNext() { sent.add("next"); }

        @org.robolectric.annotation.Implementation
        protected void skipToPrevious() { sent.add("previous"); }
    }

    /** A playing session shows its title and artist; the buttons send pause, next and previous to it. */
    @Test
    @org.robolectric.annotation.Config(shadows = Commands.class)
    public void mediaSessionShowsAndIsControlled() {
        allowLock();
        Application app = RuntimeEnvironment.getApplication();
        android.media.session.MediaSession session = new android.media.session.MediaSession(app, "player");
        android.media.session.MediaController controller = session.getController();
        // Actions 16 | 32 are PlaybackState.ACTION_SKIP_TO_PREVIOUS and ACTION_SKIP_TO_NEXT;
        // STATE_PLAYING at speed 1 is what makes the play/pause button read "pause".
        shadowOf(controller).setPlaybackState(new android.media.session.PlaybackState.Builder()
                .setState(android.media.session.PlaybackState.STATE_PLAYING, 0, 1f).setActions(16 | 32).build());
        shadowOf(controller).setMetadata(new android.media.MediaMetadata.Builder()
                .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, "Band").build());
        // The controller is added to the MediaSessionManager shadow before the activity starts, so
        // the lock screen finds it on start.
        shadowOf(app.getSystemService(android.media.session.MediaSessionManager.class)).addController(controller);
        LockActivity a = show();
        assertEquals(View.VISIBLE, a.mediaView.getVisibility());
        assertEquals("Song", a.mediaTitle.getText().toString());
        assertEquals("Band", a.mediaArtist.getText().toString());
        assertEquals("pause", a.mediaPlayPauseButton.getText().toString());
        // Cleared so the list holds only the three clicks below, in click order.
        Commands.sent.clear();
        a.mediaPlayPauseButton.performClick();
        a.mediaNextButton.performClick();
        a.mediaPreviousButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.List.of("pause", "next", "previous"), Commands.sent);
    }

    /** The torch button switches the torch and its icon; the camera button starts the secure camera. */
    @Test
    public void torchAndCamera() throws Exception {
        allowLock();
        // A single camera, id "0", reports a flash unit, which the torch needs.
        android.hardware.camera2.CameraCharacteristics flash = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        android.hardware.camera2.CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(android.hardware.camera2.CameraManager.class);
        shadowOf(cameras).addCamera("0", flash);
        // cameraChecked is static; clearing it makes the new activity look at the camera added
        // above.
        LockActivity.cameraChecked = false;
        LockActivity a = show();
        a.torchButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertTrue(a.torchOn);
        // The drawable's source resource id shows which torch icon is on the button.
        assertEquals(R.drawable.ic_torch_on, shadowOf(a.torchButton.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.lock_camera).performClick();
        // The camera button is expected to start the secure still-image camera action, the one
        // meant to run over the keyguard.
        assertEquals(android.provider.MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE, shadowOf(a).getNextStartedActivity().getAction());
    }

    /**
     * Draws one stroke: down at (20, 20), a move to (60, 60) and up at (90, 90), all on the
     * diagonal, so (40, 40) lies on the drawn line.
     */
    static void stroke(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 60, 60, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 90, 90, 0));
    }

    /** A doodle drawn in paint mode is saved when the lock screen pauses; cleared, the saved picture is deleted. */
    @Test
    public void doodleIsSavedAndDeleted() throws Exception {
        allowLock();
        LockStyles.getLauncherPrefs(RuntimeEnvironment.getApplication()).edit().putString("lock_style", "paint").apply();
        org.robolectric.android.controller.ActivityController<LockActivity> c = Robolectric.buildActivity(LockActivity.class).setup();
        LockActivity a = c.get();
        // lock_doodle.png in the app's files directory is where the doodle is expected to be after
        // a pause.
        java.io.File saved = new java.io.File(a.getFilesDir(), "lock_doodle.png");
        a.findViewById(R.id.lock_clear).performClick();
        stroke(a.doodleView);
        c.pause();
        // Waiting on an empty task submitted to ioExecutor lets the save queued by the pause
        // finish before the file is checked.
        LockActivity.ioExecutor.submit(() -> { }).get();
        assertTrue(saved.length() > 0);
        c.resume();
        // Two clicks on lock_clear before this pause are expected to leave nothing to save, so the
        // file is removed.
        a.findViewById(R.id.lock_clear).performClick();
        a.findViewById(R.id.lock_clear).performClick();
        c.pause();
        LockActivity.ioExecutor.submit(() -> { }).get();
        assertFalse(saved.exists());
    }

    /** A saved doodle read back before the first layout (the screen-off start) still shows. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void doodleReadBeforeLayoutShows() throws Exception {
        allowLock();
        LockStyles.getLauncherPrefs(RuntimeEnvironment.getApplication()).edit().putString("lock_style", "paint").apply();
        org.robolectric.android.controller.ActivityController<LockActivity> c = Robolectric.buildActivity(LockActivity.class).setup();
        c.get().findViewById(R.id.lock_clear).performClick();
        stroke(c.get().doodleView);
        c.pause();
        LockActivity.ioExecutor.submit(() -> { }).get();
        // The new activity is only created here, before any layout, so the saved doodle is read
        // while the view has no size yet.
        c = Robolectric.buildActivity(LockActivity.class).create();
        // Waiting on ioExecutor and then idling lets the read finish and its result reach the main
        // thread before start.
        LockActivity.ioExecutor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        DoodleView doodle = c.get().doodleView;
        c.start().resume().visible();
        ShadowLooper.idleMainLooper();
        // NATIVE graphics mode makes draw produce real pixels; (40, 40) is on the stroke's
        // diagonal, so a nonzero pixel there means the picture survived the late layout.
        android.graphics.Bitmap shown = android.graphics.Bitmap.createBitmap(doodle.getWidth(), doodle.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        doodle.draw(new android.graphics.Canvas(shown));
        assertTrue(shown.getPixel(40, 40) != 0);
    }

    /** A swipe up asks the keyguard to go, and the lock screen closes once it has. */
    @Test
    public void swipeUpUnlocks() {
        allowLock();
        LockActivity a = show();
        long t = android.os.SystemClock.uptimeMillis();
        // A vertical swipe at x 150 from y 400 through 250 to 100, 300 pixels upward in 20 ms.
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 150, 400, 0));
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 150, 250, 0));
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 150, 100, 0));
        // Finishing is checked only once the keyguard reports unlocked.
        shadowOf(a.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        assertTrue(a.isFinishing());
    }

    /** Waits for GameView's file task and the main thread it posts back to. */
    static void loadGame() throws Exception {
        GameView.ioExecutor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    /** The snake and maze styles show the game: frames step it, a tap starts play, a swipe turns; learning is saved and read back
     * (the new view may already have stepped). */
    @Test
    public void gamesPlayAndKeepTheirLearning() throws Exception {
        allowLock();
        // Both static last-save times are zeroed before the run, since static fields keep their
        // values from one activity to the next.
        GameView.lastSaveSnakeTime = GameView.lastSaveMazeTime = 0;
        LockStyles.getLauncherPrefs(RuntimeEnvironment.getApplication()).edit().putString("lock_style", "snake").apply();
        org.robolectric.android.controller.ActivityController<LockActivity> c = Robolectric.buildActivity(LockActivity.class).setup();
        GameView g = c.get().gameView;
        assertEquals(View.VISIBLE, g.getVisibility());
        // The game's status lines, at its bottom, stay clear of the unlock bar.
        assertTrue(g.getBottom() <= c.get().findViewById(R.id.lock_bar).getTop());
        loadGame();
        // Three seconds of looper time let the frames step the snake, which raises iterations.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(g.snakeState.iterations > 0);
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point make a tap, which starts play.
        g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(g.playing);
        g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The move goes 200 pixels right and 10 down, mostly horizontal, and the board records
        // rotation 1.
        g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 30, android.view.MotionEvent.ACTION_MOVE, 300, 110, 0));
        assertEquals(1, g.snakeBoard.lastRotation);
        // setKind(1) switches to the maze, whose state loads through the file task first.
        g.setKind(1);
        loadGame();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(g.mazeState.lastTime > 0);
        // Pausing queues the saves; waiting on GameView.ioExecutor lets them finish before the
        // counts are read.
        c.pause();
        GameView.ioExecutor.submit(() -> { }).get();
        long snake = g.snakeState.iterations, maze = g.mazeState.lastTime;
        LockStyles.getLauncherPrefs(RuntimeEnvironment.getApplication()).edit().putString("lock_style", "maze").apply();
        GameView again = show().gameView;
        loadGame();
        // The >= check allows for frames the new view may run after it reads the saved maze
        // learning back.
        assertTrue(again.mazeState.lastTime >= maze);
        again.setKind(2);
        loadGame();
        // setKind(2) brings the snake back, read from file, with at least the saved iteration
        // count.
        assertTrue(again.snakeState.iterations >= snake);
    }
}

/*
 * Records coarse phone context and learns up to eight places from network location fixes, keeping
 * everything in the "phone_state" preferences. On resume it bumps the generation and activity
 * counters, records a sample, then either reuses recent values or asks once for a network fix, and
 * arms the step counter. Pause and clearPlaces bump the same counters so older callbacks become
 * stale. Short-term {time, place, steps} samples live in recentSamples and are read back by
 * getSampleNear for captureContextState. recordSnapshot appends changed context rows to the "log"
 * string, which loadLog parses behind a cache keyed on the raw string. The location and step
 * fields are changed under the class lock in clearPlaces, onResume, onPause and setMotionOn, while
 * recentSamples uses its own monitor.
 */
package app.launcher;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records coarse phone context (audio output, charging, network, output device, and
 * recent place and step values) and learns up to eight places from network location
 * fixes. Everything is kept in the "phone_state" preferences.
 */
public abstract class PlaceTracker {

    /** Names of the stored data kinds. */
    public static final String[] DATA_KINDS =
            { "steps", "fix", "places_day"};
    /** A sample older than this no longer describes the present. */
    private static final long LOG_BUCKET_MS = 15 * 60_000L;
    /** Most rows kept in the context log. */
    private static final int MAX_LOG_ROWS = 600;
    /** Log row width: timestamp plus the four context features. */
    private static final int LOG_COLS = 5;
    /** Minimum wait after a failed fix request (ms). */
    private static final long ERROR_BACKOFF_MS = 60_000;
    /** Minimum wait after a cancelled fix request (ms). */
    private static final long FALLBACK_GENTLE_MS = 30_000;
    public static DelayedTask2 pendingTask;
    public static volatile DelayedTask2 pendingJob;

    /**
     * Single thread, so location results and AppListLoader tasks run one at a time, in the order
     * they were submitted.
     */
    public static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Non-null exactly while a watcher is registered; updateNetworkCallback compares its wanted
     * state against this.
     */
    public static NetworkChangeWatcher networkCallback;
    /** The charger receiver, registered beside networkCallback. */
    public static ScreenReceiver powerReceiver;
    /** Bumped to invalidate pending location results. */
    public static int generation;


    /**
     * Forgets every learned place and the cached location state, then hands the
     * follow-up work to the executor.
     */
    public static void clearPlaces(Context context, Executor executor) {
        // The application context is what the queued DelayedTask2 holds, so no Activity is kept
        // alive by the executor.
        context = context.getApplicationContext();
        // Holding the class lock keeps onResume and onPause from interleaving with the reset of
        // the counters and location fields.
        synchronized (PlaceTracker.class) {
            // Invalidate in-flight location results first.
            generation++;
            if (locationSignal != null) {
                locationSignal.cancel();
            }
            locationSignal = null;
            lastLocation = null;
            lastFix = null;
            hasFix = false;
            // With lastStepCount at -1, the reuse check in onResume fails, so the next resume asks
            // for a fresh fix instead of reusing old data.
            lastStepCount = -1;
            // Drop the cancel throttle so the next fix attempt isn't deferred.
            lastLocationCancelTime = Long.MIN_VALUE / 2;
            // Removing the key makes assignToPlace read "", which splits into one empty line, so
            // all eight slots start as null.
            getPhoneStatePrefs(context).edit().remove("places").apply();
            // Forget the place values of recent samples.
            synchronized (recentSamples) {
                for (long[] s : recentSamples) s[1] = -1;
            }
        }
        // The follow-up runs after the lock is released, on the executor the caller supplied.
        executor.execute(new DelayedTask2(context, 3));
    }


    /** Motion needs the runtime grant; off until it is granted, or it was switched off. */
    public static boolean isMotionEnabled(Context context) {
        // A missing "motion_on" key counts as on, so only the runtime permission decides until the
        // switch is stored.
        return getPhoneStatePrefs(context).getBoolean("motion_on", true)
                && context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
                == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Appends a sample {time, place, steps}. A value of -2 keeps the previous sample's
     * value when that sample is younger than {@link #LOG_BUCKET_MS}. At most 200
     * samples covering two hours are kept.
     */
    public static void recordSample(int locBucket, int stepCount) {
        // Wall-clock time; samples are appended in call order, and getSampleNear relies on that
        // order being ascending.
        long now = System.currentTimeMillis();
        synchronized (recentSamples) {
            long[] last = recentSamples.peekLast();
            // Carry-over only applies within 15 minutes. A previous sample 10 min old with place 3
            // turns a -2 place into 3; at 20 min old the -2 stays and is clamped to -1 below.
            if (last != null && now - last[0] < LOG_BUCKET_MS) {
                if (locBucket == -2) locBucket = (int) last[1];
                if (stepCount == -2) stepCount = (int) last[2];
            }
            // Math.max maps -2, and anything lower, to -1, so stored values are either real or -1
            // for unknown.
            recentSamples.addLast(new long[]{
                    now,
                    Math.max(-1, locBucket),
                    Math.max(-1, stepCount),
            });
            // Trims from the oldest end, both by count (over 200) and by age, so a sample 2 h 1
            // min old is dropped even when few samples remain.
            while (recentSamples.size() > 200
                    || (!recentSamples.isEmpty() && now - recentSamples.peekFirst()[0] > 2 * 60 * 60_000L))
                recentSamples.removeFirst();
        }
    }


    /**
     * Current context: [audio output, charging, network, output device, place, steps, -1].
     * Place and steps come from the newest recent sample; -1 means unknown.
     */
    public static ContextFeatures captureContextState(Context context) {
        // Returns {place, steps} from the newest sample no more than 15 minutes old, or {-1, -1}.
        int[] lastSam = getSampleNear(System.currentTimeMillis());
        // 0 none, 1 wired, 2 bluetooth or hearing aid, 3 usb.
        int audio;
        AudioManager am = context.getSystemService(AudioManager.class);
        if (am == null) {
            audio = -1;
        } else {
            audio = 0;
            // Bluetooth-class outputs win outright because of the break; wired overrides USB, and
            // USB is set only while nothing else has been seen. For example, USB then wired gives
            // 1, and wired then USB stays 1.
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    audio = 1;
                } else if (t == AudioDeviceInfo.TYPE_USB_DEVICE
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    if (audio == 0) audio = 3;
                } else if (t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || t == AudioDeviceInfo.TYPE_HEARING_AID
                        || t == AudioDeviceInfo.TYPE_BLE_HEADSET
                        || t == AudioDeviceInfo.TYPE_BLE_SPEAKER) {
                    audio = 2;
                    break;
                }
            }
        }
        // -2 means no cached value, so the battery broadcast is queried below.
        int charging = batteryPluggedState;
        if (charging == -2) {
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns
            // its last intent without keeping any registration.
            Intent battery = context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) {
                charging = -1;
            } else {
                // Any non-zero plug type (AC, USB or wireless) counts as charging.
                charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ? 1 : 0;
                // Cache it only while sensors are enabled and nothing was stored yet.
                synchronized (PlaceTracker.class) {
                    // The value is checked again under the lock, so a value another thread stored
                    // in the meantime is not overwritten.
                    if (sensorsEnabled && batteryPluggedState == -2)
                        batteryPluggedState = charging;
                }
            }
        }
        int network = 0; // no network
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        if (cm == null) {
            network = -1;
        } else {
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (nc != null) {
                // Wi-Fi and Ethernet are tested first, so a network that reports both Wi-Fi and
                // cellular transports counts as 1.
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    network = 1; // wi-fi or ethernet
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    network = 2; // cellular
            }
        }
        // Output device name hashed into 1..7, so only a coarse bucket is stored;
        // 0 when no such device has a name.
        int bluetooth = -1;
        AudioManager btAm = context.getSystemService(AudioManager.class);
        if (btAm != null) {
            bluetooth = 0;
            for (AudioDeviceInfo d : btAm.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                if (t != AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        && t != AudioDeviceInfo.TYPE_USB_HEADSET
                        && t != AudioDeviceInfo.TYPE_BLE_HEADSET
                        && t != AudioDeviceInfo.TYPE_BLE_SPEAKER)
                    continue;
                CharSequence name = d.getProductName();
                if (name == null || name.length() == 0) continue;
                // floorMod keeps the bucket non-negative for negative hashes. For example, a hash
                // of -10 gives floorMod 4, so the bucket is 5; the range is always 1..7.
                bluetooth = Math.floorMod(name.toString().hashCode(), 7) + 1;
                break; // first named device wins
            }
        }
        // Argument order is audio, charging, network, output device, place, steps, and a trailing
        // -1.
        return new ContextFeatures(audio, charging, network, bluetooth,
                lastSam[0], lastSam[1], -1);
    }


    /**
     * Folds the fix into the nearest known place within range, or opens a new one,
     * returning the place's index. A new place takes the first empty or faded slot;
     * with none free nothing is learned and 8 is returned.
     */
    public static int assignToPlace(Context context, double lat, double lon,
            boolean wideRadius) {
        SharedPreferences phoneState = getPhoneStatePrefs(context);
        ArrayList<double[]> places = new ArrayList<>();
        // An empty string splits into one empty line, and an "x" line yields one field; neither
        // has 3 or 4 fields, so both become null slots.
        String[] stored = phoneState.getString("places", "").split("\n");
        // The list always has exactly eight entries, so slot indexes stay stable across saves even
        // when stored lines are missing or malformed.
        for (int i = 0; i < 8; i++) {
            double[] place = null;
            if (i < stored.length) {
                String[] p = stored[i].split(",");
                // Three or four fields are accepted, but only lat, lon and weight are read;
                // savePlaces writes three.
                if (p.length == 3 || p.length == 4) {
                    try {
                        place = new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1]),
                                Double.parseDouble(p[2])};
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            places.add(place);
        }
        // Every fix fades all weights a little, so places that stop recurring free their slot.
        for (double[] p : places) if (p != null) p[2] *= 0.99;

        // Nearest known place within the radius.
        float radius = wideRadius ? 3000.0f : 1500.0f;
        int idx = -1;
        float[] dist = new float[1];
        // radius shrinks to the best distance found so far, so idx ends on the nearest place
        // within range. The strict < lets the lower index keep a tie.
        for (int i = 0; i < places.size(); i++) {
            double[] p = places.get(i);
            if (p == null) continue;
            // distanceBetween writes the distance in meters into dist[0].
            Location.distanceBetween(p[0], p[1], lat, lon, dist);
            if (dist[0] < radius) {
                radius = dist[0];
                idx = i;
            }
        }

        if (idx < 0) {
            // Takes the first slot that is null or whose decayed weight is under 0.05, such as
            // 0.04; the idx < 0 condition stops the loop at the first match.
            for (int i = 0; i < places.size() && idx < 0; i++) {
                double[] p = places.get(i);
                if (p == null || p[2] < 0.05) idx = i;
            }
            if (idx < 0) {
                // The decayed weights are still saved, so a fix that finds no free slot still ages
                // every place.
                savePlaces(phoneState, places);
                return 8; // no slot free: nothing learned
            }
            // A faded place being replaced gets its follow-up task first.
            if (places.get(idx) != null) {
                AppListLoader scheme = new AppListLoader(context, idx, 1);
                ioExecutor.execute(scheme);
            }
            // A start weight of 0 makes w equal 1 below, so the new centroid lands exactly on the
            // fix.
            places.set(idx, new double[]{lat, lon, 0.0});
        }
        double[] p = places.get(idx);
        // Running weighted mean, where each fix moves the centroid by 1/w. For example, a weight
        // of 2.97 after decay gives w = 3.97, so the centroid moves about 25% of the way toward
        // the fix.
        double w = p[2] + 1.0;
        p[0] += (lat - p[0]) / w;
        p[1] += (lon - p[1]) / w;
        p[2] = w;
        savePlaces(phoneState, places);
        return idx;
    }

    /** Places need the coarse location grant and the places_on switch. */
    public static boolean isPlacesEnabled(Context context) {
        return getPhoneStatePrefs(context).getBoolean("places_on", true)
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Preferences file holding all phone-state data. */
    public static SharedPreferences getPhoneStatePrefs(Context context) {
        return context.getSharedPreferences("phone_state", Context.MODE_PRIVATE);
    }


    /** Parsed log rows, cached against the raw string they came from. */
    public static ArrayList<long[]> cachedLog;
    /**
     * The raw "log" string that cachedLog was parsed from; a different string forces a re-parse.
     */
    public static String logSnapshot;

    public static List<long[]> loadLog(Context context) {
        // Prefs are read outside the lock; the cache is only trusted when this exact string
        // matches logSnapshot.
        String snapshot = getPhoneStatePrefs(context).getString("log", "");
        synchronized (PlaceTracker.class) {
            // The cached list itself is returned, which is why recordSnapshot copies it before
            // appending.
            if (cachedLog != null && snapshot.equals(logSnapshot))
                return cachedLog;
        }
        ArrayList<long[]> log = new ArrayList<>();
        // An empty log yields one empty line, which the column-count check drops.
        for (String s : snapshot.split("\n")) {
            // Accept 4, 5, or 7 columns; only the first LOG_COLS are read.
            String[] p = s.split(",");
            if (p.length == 4 || p.length == 5 || p.length == 7) {
                try {
                    // Columns a row lacks keep these defaults. For example, "100,0,1,2" becomes
                    // {100,0,1,2,-1}; a 7-column row keeps only its first five values.
                    long[] row = new long[]{0, -1, -1, -1, -1};
                    for (int i = 0; i < Math.min(LOG_COLS, p.length); i++) row[i] = Long.parseLong(p[i]);
                    log.add(row);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        synchronized (PlaceTracker.class) {
            logSnapshot = snapshot;
            // The cache gets its own copy, so changes to the returned list never reach it.
            cachedLog = new ArrayList<>(log);
        }
        return log;
    }

    /**
     * Logs one row if the context changed since the last logged row, dropping rows
     * older than three days so each prefs write stays bounded.
     */
    public static synchronized void recordSnapshot(Context context) {
        ContextFeatures f = captureContextState(context);
        // Copied because loadLog may return the shared cached list.
        ArrayList<long[]> log = new ArrayList<>(loadLog(context));
        long now = System.currentTimeMillis();
        if (!log.isEmpty()) {
            long[] last = log.get(log.size() - 1);
            // Only the four context features are compared, so a row is written only when one of
            // them changes; place and steps are never logged.
            if (last[1] == f.notifications && last[2] == f.location && last[3] == f.media && last[4] == f.screen) {
                return;
            }
        }
        log.add(new long[]{now, f.notifications, f.location, f.media, f.screen});
        // Keep the last row before the three-day cutoff and everything after it, at most MAX_LOG_ROWS rows.
        int keepFrom = 0;
        // keepFrom advances while the next row is also older than three days, so the last row
        // before the cutoff survives to describe the state at the cutoff. For example, with rows 4
        // d, 3.5 d and 2 d old, keepFrom is 1.
        for (int i = 0; i + 1 < log.size() && log.get(i + 1)[0] < now - 3 * 24 * 3_600_000L; i++) keepFrom = i + 1;
        // The row cap applies on top of that: with 650 rows, writing starts at index 50.
        keepFrom = Math.max(keepFrom, log.size() - MAX_LOG_ROWS);

        StringBuilder sb = new StringBuilder();
        for (int c = keepFrom; c < log.size(); c++) {
            long[] row = log.get(c);
            for (int i = 0; i < row.length; i++) {
                // Comma-separated five-column rows, one per line, which is the 5-column form
                // loadLog accepts.
                sb.append(i == 0 ? "" : ",").append(row[i]);
            }
            sb.append('\n');
        }
        // apply updates the in-memory prefs at once, so the next loadLog sees the new string,
        // finds it differs from logSnapshot, and re-parses.
        context.getSharedPreferences("phone_state", Context.MODE_PRIVATE)
                .edit().putString("log", sb.toString()).apply();
    }

    /**
     * Begins a session on resume: bumps the counters, records a sample, reuses a fresh
     * place or asks once for a network location fix, and arms the step sensor.
     */
    public static void onResume(Activity activity) {
        Context context = activity.getApplicationContext();
        // The switches and permissions are read before taking the class lock.
        boolean places = isPlacesEnabled(context);
        boolean motion = isMotionEnabled(context);
        synchronized (PlaceTracker.class) {
            activityResumed = true;
            // gen goes to the location callback, so a later bump by onPause or clearPlaces leaves
            // this request's generation behind the current one.
            int gen = ++generation;
            // The local shadows the field; this incremented value is what registerStepSensor
            // receives.
            int activitySeq = ++PlaceTracker.activitySeq;
            // A cancel here does not set lastLocationCancelTime, unlike onPause, so it never
            // triggers the 30 s throttle.
            if (locationSignal != null) locationSignal.cancel();
            locationSignal = null;
            // With both features off, the counters are still bumped and any request cancelled, but
            // no sample is recorded and no sensor is armed.
            if (!places && !motion) return;
            // Start the session with a sample of unknown values.
            recordSample(-1, -1);

            // A place found within the last five minutes is reused instead of a new fix.
            boolean sensorsWillReport = lastStepCount != -1
                    && SystemClock.elapsedRealtime() - lastFixTime < 300_000L;
            long now = SystemClock.elapsedRealtime();
            // The backoff covers 60 s after an error or 30 s after a pause-time cancel. For
            // example, an error 40 s ago blocks a request, while a cancel 35 s ago does not.
            boolean tooSoon = now - lastLocationErrorTime < ERROR_BACKOFF_MS
                    || now - lastLocationCancelTime < FALLBACK_GENTLE_MS;
            if (places && sensorsWillReport) {
                // The previous sample is the (-1, -1) one just recorded, so the -2 step value
                // resolves to -1, and lastStepCount goes into the place column.
                recordSample(lastStepCount, -2);
            } else if (places && !tooSoon) {
                // The field and the local get the same signal, so a later onPause or clearPlaces
                // can cancel this request.
                CancellationSignal signal = locationSignal = new CancellationSignal();
                try {
                    LocationUpdateConsumer callback = new LocationUpdateConsumer(context, gen);
                    LocationManager lm = context.getSystemService(LocationManager.class);
                    if (lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        // The result is delivered on ioExecutor, not on the main thread.
                        lm.getCurrentLocation(LocationManager.NETWORK_PROVIDER, signal, ioExecutor, callback);
                    } else {
                        // With no network provider there is nothing to cancel later, and no
                        // backoff time is recorded.
                        locationSignal = null;
                    }
                } catch (RuntimeException e) {
                    locationSignal = null;
                    // Starts the 60 s error backoff checked by tooSoon.
                    lastLocationErrorTime = SystemClock.elapsedRealtime();
                }
            }

            if (motion) {
                // Runs under the class lock with this session's sequence number.
                registerStepSensor(context, activitySeq);
            }
        }
    }

    /**
     * Registers the default-network watcher and the charger receiver while smart order is on and
     * removes them otherwise.
     */
    public static synchronized void updateNetworkCallback(Context context, NotificationDispatchTask th) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        if (cm == null) return;
        boolean want = SmartAppOrder.getInstance(context).isSmartOrderEnabled();
        // Nothing to do when the registration already matches the switch.
        if (want == (networkCallback != null)) return;
        try {
            if (want) {
                // Forget the previous network state before the first callback.
                networkState = -2;
                IntentFilter power = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
                power.addAction(Intent.ACTION_POWER_DISCONNECTED);
                powerReceiver = new ScreenReceiver(th, 2);
                context.registerReceiver(powerReceiver, power, Context.RECEIVER_EXPORTED);
                NetworkChangeWatcher cb = new NetworkChangeWatcher(th);
                // mainHandler makes the network callbacks run on the main thread.
                cm.registerDefaultNetworkCallback(cb, mainHandler);
                networkCallback = cb;
            } else {
                context.unregisterReceiver(powerReceiver);
                cm.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
        } catch (RuntimeException ignored) {
            // A failed unregister still drops the reference.
            if (!want) networkCallback = null;
        }
    }

    /**
     * Writes one line per slot in order; a null slot becomes "x", which assignToPlace reads back
     * as empty, so slot indexes survive the round trip. A place is written as, for example,
     * "47.1,8.5,2.97".
     */
    public static void savePlaces(SharedPreferences prefs, ArrayList<double[]> places) {
        StringBuilder sb = new StringBuilder();
        for (double[] p : places) {
            if (p == null) {
                sb.append("x\n");
                continue;
            }
            sb.append(p[0]).append(',').append(p[1]).append(',').append(p[2]).append('\n');
        }
        prefs.edit().putString("places", sb.toString()).apply();
    }

    // --- location state ---

    public static double[] lastFix;
    public static double[] lastLocation;
    public static boolean hasFix;
    public static CancellationSignal locationSignal;
    /**
     * MIN_VALUE / 2 lets now minus this value fit in a long while staying far above any backoff,
     * whereas MIN_VALUE itself would overflow.
     */
    public static long lastLocationErrorTime = Long.MIN_VALUE / 2;
    public static long lastLocationCancelTime = Long.MIN_VALUE / 2;

    // --- step sensor management ---

    public static void setMotionOn(Context context, boolean on, Executor executor) {
        Context appContext = context.getApplicationContext();
        // Turning the switch on only stores it; the sensor is armed by the next onResume.
        getPhoneStatePrefs(context).edit().putBoolean("motion_on", on).apply();
        if (on) {
            return;
        }
        synchronized (PlaceTracker.class) {
            activitySeq++; // invalidate pending step callbacks
            unregisterStepSensor(context);
            // Forget the step values of recent samples.
            synchronized (recentSamples) {
                for (long[] s : recentSamples) s[2] = -1;
            }
        }
        // The follow-up runs outside the lock on the caller's executor.
        executor.execute(new DelayedTask2(appContext, 7));
    }

    /**
     * -2 means not cached; the field is volatile because captureContextState reads it outside the
     * lock.
     */
    public static volatile int batteryPluggedState = -2;
    /**
     * Both delayed checks are posted with this token, so a single removeCallbacksAndMessages call
     * drops them together.
     */
    public static final Object handlerToken = new Object();
    public static ShakeSensorListener stepListener;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void registerStepSensor(Context context, int activitySeq) {
        SensorManager sm = context.getSystemService(SensorManager.class);
        // Without a step counter, no listener is registered and no checks are posted.
        Sensor sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor == null) return;
        // Drops any earlier listener and its pending checks before the new one is registered.
        unregisterStepSensor(context);
        // One-element arrays act as mutable holders shared by the listener and the delayed
        // checkers.
        final long[] lastAt = {-1, 0};
        final boolean[] awake = {false};
        ShakeSensorListener h = new ShakeSensorListener(activitySeq, lastAt, awake);
        // 3 is SensorManager.SENSOR_DELAY_NORMAL. If registration fails, stepListener stays null
        // from the unregister above, and no checks are posted.
        if (!sm.registerListener(h, sensor, 3)) return;
        stepListener = h;
        // Follow-up checks after 12 s and 30 s; both are removed together via handlerToken.
        mainHandler.postAtTime(new PowerStateChecker(activitySeq, h, awake, lastAt),
                handlerToken, SystemClock.uptimeMillis() + 12_000);
        mainHandler.postAtTime(new BackgroundTask3(h, context, 8),
                handlerToken, SystemClock.uptimeMillis() + 30_000);
    }

    public static void onPause(Activity activity) {
        synchronized (PlaceTracker.class) {
            activityResumed = false;
            generation++; // invalidate pending location results
            activitySeq++; // invalidate pending step callbacks
            if (locationSignal != null) {
                locationSignal.cancel();
                // The cancel time is recorded only when a request was in flight, and it feeds the
                // 30 s throttle in onResume.
                lastLocationCancelTime = SystemClock.elapsedRealtime();
            }
            locationSignal = null;
            unregisterStepSensor(activity);
        }
    }

    public static void unregisterStepSensor(Context context) {
        if (stepListener == null) return;
        // The pending delayed checks are removed before the listener is unregistered.
        mainHandler.removeCallbacksAndMessages(handlerToken);
        SensorManager sm = context.getSystemService(SensorManager.class);
        if (sm != null) sm.unregisterListener(stepListener);
        stepListener = null;
    }

    /** Recent samples {time, place, steps}, oldest first. */
    public static final ArrayDeque<long[]> recentSamples = new ArrayDeque<>();

    /**
     * -2 means no network state seen yet; it is reset to -2 each time a watcher is registered.
     */
    public static int networkState = -2;

    /**
     * Gates whether captureContextState may cache the battery state.
     */
    public static boolean sensorsEnabled;

    /**
     * Bumped on resume, pause and motion-off; each step listener and delayed check is created with
     * the value current at registration.
     */
    public static int activitySeq;

    /** Place and steps of the newest sample at or before ts, or -1 when it is too old or missing. */
    public static int[] getSampleNear(long ts) {
        synchronized (recentSamples) {
            long[] near = null;
            // Samples are in ascending time order.
            for (long[] s : recentSamples) {
                // Samples are ascending, so the first one newer than ts ends the scan.
                if (s[0] > ts) break;
                near = s;
            }
            // For example, if the newest sample at or before ts is 20 minutes old, the result is
            // {-1, -1}.
            if (near != null && ts - near[0] <= LOG_BUCKET_MS)
                return new int[]{(int) near[1], (int) near[2]};
        }
        return new int[]{-1, -1};
    }
    /**
     * Uses the elapsedRealtime clock, since onResume compares it against that clock.
     */
    public static long lastFixTime;
    public static int lastStepCount = -1;
    public static final LocationHelper locationHelper = new LocationHelper();
    public static boolean activityResumed;
}

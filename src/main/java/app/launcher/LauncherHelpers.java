/*
 * Static helpers that read busy calendar windows, test a time against such windows, open the
 * "launcher" preferences and classify how Android's restricted-settings gate treats the app.
 * readCalendarBusy checks isCalendarOn first and returns {begin, end} long[] ranges, the same form
 * that findWindowIndex tests.
 */
package app.launcher;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.torvitix.minimal.MainActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class LauncherHelpers {

    public static ArrayList recentRanges;

    /**
     * Returns 1 when value falls in any range, start inclusive and end exclusive, and 0 otherwise.
     * With {100, 200}, 150 gives 1 and 200 gives 0.
     */
    public static int findWindowIndex(List list, long value) {
        for (Object item : list) {
            long[] range = (long[]) item;
            if (value >= range[0] && value < range[1]) {
                return 1;
            }
        }
        return 0;
    }

    public static ArrayList readCalendarBusy(Context context, long start, long end) {
        ArrayList ranges = new ArrayList();
        if (isCalendarOn(context)) {
            String[] columns = { "begin", "end" };
            long day = 24L * 60 * 60 * 1000;
            long longer = 10L * 60 * 1000;

            // The queried window opens a day before start and closes ten minutes after end.
            Uri uri = CalendarContract.Instances.CONTENT_URI
                    .buildUpon()
                    .appendPath(String.valueOf(start - day))
                    .appendPath(String.valueOf(end + longer))
                    .build();
            try {
                ContentResolver resolver = context.getContentResolver();
                // Keeps timed events marked busy that the user hasn't declined: availability 0 is
                // busy, and attendee status 2 is declined.
                Cursor cursor = resolver.query(uri, columns,
                        "allDay = 0 AND availability = 0 AND selfAttendeeStatus != 2",
                        null, null);

                if (cursor == null) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return ranges;
                }
                try {
                    long twelveH = 12L * 60 * 60 * 1000;
                    long wake = 10L * 60 * 1000;
                    int beginCol = cursor.getColumnIndexOrThrow("begin");
                    int endCol = cursor.getColumnIndexOrThrow("end");
                    while (cursor.moveToNext()) {
                        long begin = cursor.getLong(beginCol);
                        long endTime = cursor.getLong(endCol);
                        // Events of zero or negative length, or of twelve hours or more, are
                        // skipped. Kept ones start ten minutes early, so a 9:00 to 10:00 meeting
                        // gives 8:50 to 10:00.
                        if (endTime > begin && endTime - begin < twelveH) {
                            ranges.add(new long[] { begin - wake, endTime });
                        }
                    }
                } catch (Throwable t) {
                    try {
                        cursor.close();
                    } catch (Throwable closeFailure) {
                        t.addSuppressed(closeFailure);
                    }
                    throw t;
                }
                cursor.close();
            } catch (RuntimeException ignored) {
                // calendar unreadable: return what was read so far
            }
        }
        return ranges;
    }

    public static boolean isCalendarOn(Context context) {
        SharedPreferences phoneState = context.getSharedPreferences("phone_state", Context.MODE_PRIVATE);
        // A missing calendar_on counts as on, so once the permission is granted, calendar reading
        // is active by default.
        if (!phoneState.getBoolean("calendar_on", true)) {
            return false;
        }
        if (context.checkSelfPermission("android.permission.READ_CALENDAR")
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    public static SharedPreferences launcherPrefs(Context context) {
        return context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    }

    /* How Android's restricted-settings gate (API 33+) treats this app:
     * 0 = not restricted or not known, 2 = the restricted-settings op is ignored,
     * 1 = the op errors, or is otherwise set and the app was installed from a file.
     */
    public static int getRestrictedSettingsLevel(MainActivity activity) {
        // Below API 33 the gate doesn't exist, so the result is 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return 0;
        }
        try {
            AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
            if (appOps == null) {
                return 0;
            }
            int op = appOps.unsafeCheckOpNoThrow("android:access_restricted_settings",
                    android.os.Process.myUid(), activity.getPackageName());
            boolean sideloaded = false;
            try {
                // If this lookup fails, sideloaded stays false rather than failing the whole
                // check.
                int source = activity.getPackageManager()
                        .getInstallSourceInfo(activity.getPackageName()).getPackageSource();
                sideloaded = source == PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE
                        || source == PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE;
            } catch (PackageManager.NameNotFoundException ignored) {
            } catch (RuntimeException ignored) {
            }
            // MODE_ALLOWED returns 0 even for a file install, because it is tested before
            // sideloaded.
            if (op == AppOpsManager.MODE_ALLOWED) {
                return 0;
            }
            if (op == AppOpsManager.MODE_IGNORED) {
                return 2;
            }
            if (op == 2 /* MODE_ERRORED */ || sideloaded) {
                return 1;
            }
            return 0;
        } catch (RuntimeException ignored) {
        }
        return 0;
    }
}

/*
 * The launcher's home page and app drawer. onCreate builds the shared parts (UsageRecorder,
 * SmartAppOrder, WellbeingManager), wires the views to the listeners in app.launcher, registers
 * the package callback and the quote, app and screen receivers and loads the app list off the UI
 * thread through AppListLoader; each resume starts the wellbeing watcher.
 */
package com.torvitix.minimal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.launcher.*;

import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the launcher's installed-app list, the pinned home rows and the app drawer, and routes
 * touches, gestures, broadcasts and package changes into them. reloadApps hands a new generation
 * number to AppListLoader on the single worker thread; refreshHome then sorts allApps through
 * applyOrder, refilters the drawer adapter and rebuilds the home rows from the pins kept by
 * homeModel. Background work goes through worker, and executor is the same object, so every task
 * submitted here runs one at a time in submission order. Dialogs are opened through track, so
 * dismissAllDialogs and runPendingActions can tell whether any is still open. The static fields
 * outlive any one instance of the activity.
 */
public class MainActivity extends Activity {
    /**
     * Built once from a zero-saturation colour matrix and shared by every icon view that loadIcon
     * greys, since a filter carries no per-view state.
     */
    public static final ColorMatrixColorFilter greyscaleFilter;
    static {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(0f);
        greyscaleFilter = new ColorMatrixColorFilter(m);
    }
    /** Normalized lowercase labels for search, keyed by label. */
    public static final HashMap<String, String> searchLabelCache = new HashMap<>();
    public static Method expandPanelMethod;
    public static boolean expandPanelLookedUp;
    /**
     * Static, so the guard holds across activity instances: once showSetupDialog has opened its
     * dialog, later calls return at once while this stays true.
     */
    public static boolean setupDialogPending;

    /**
     * allApps is the list that gets sorted and copied for background tasks; appsByComponent is
     * what getHomeList uses to turn a stored pin key back into an entry.
     */
    public final ArrayList<AppEntry> allApps = new ArrayList<>();
    public final HashMap<String, AppEntry> appsByComponent = new HashMap<>();
    public final ArrayList<Dialog> openDialogs = new ArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single-thread executor, so background tasks never overlap and each one sees the effects of
     * the tasks submitted before it.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * An alias of worker rather than a second pool; work submitted through either name joins the
     * same queue.
     */
    public final ExecutorService executor = worker;
    public UsageRecorder homeModel;
    public SmartAppOrder smartOrder;
    public WellbeingManager wellbeing;
    public AppDrawerAdapter homeAdapter;
    public View homePage, drawerPage;
    public GridLayout homeList;
    public EditText searchBox;
    public TextView noMatchView, wellbeingStatus, quoteView, setupHint;
    public ListView resultsList;
    public android.os.UserHandle workProfile;
    public boolean showingWork, homeCanScrollDown, homeCanScrollUp, touchInsideHome, touchStartedAtTop;
    public boolean suggestionsSeeded, wallpaperPromptShown;
    public Boolean cachedFlag;
    /**
     * The optional ordering inputs: orderedApps uses labelOrder, and applyOrder uses usageScores,
     * smartRanks and smartOrderList, skipping each one that is null.
     */
    public ArrayList labelOrder;
    public List smartOrderList;
    public HashMap usageScores, dailyUsage;
    public AppState smartRanks;
    /**
     * loadGeneration is raised before each app-list load and passed to the load and resume tasks;
     * pauseCount is raised by each launchApp call and passed to DeferredTask as that launch's id.
     */
    public int loadGeneration, pauseCount;
    public int[] gridMetrics;
    public long lastTouchTime, lastOrderChange, lastHomeSettingsLaunch;
    public String pendingPermissionName;
    public Runnable pendingPermissionAction;
    /**
     * Run at most once: closeDrawer runs it and then clears it.
     */
    public DialogRefreshTask pendingDismissTask;
    LauncherAppsCallback appsCallback;
    /**
     * Added to NotificationCenter.pendingNotices in onCreate and removed in onDestroy, so only a
     * live activity is notified.
     */
    final UiRefreshCallback uiRefresh = new UiRefreshCallback(this);
    /**
     * Static and registered on the "launcher" preferences; the preferences object holds the
     * listener, and the static field keeps the same instance reachable.
     */
    static SmartOrderListener orderListener;
    /**
     * Every receiver registered through register is collected here so onDestroy can unregister
     * each one.
     */
    final ArrayList<android.content.BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * dispatchTouchEvent feeds a touch to only one of these, picked by whether the drawer page is
     * visible.
     */
    GestureDetector homeGestures, drawerGestures;
    CallModeListener callEndListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared parts are created before setContentView, so the listeners built below can use
        // them as soon as they are attached.
        homeModel = new UsageRecorder(this);
        smartOrder = SmartAppOrder.getInstance(this);
        wellbeing = WellbeingManager.getInstance(this);
        setContentView(R.layout.activity_main);
        homePage = findViewById(R.id.home_page);
        drawerPage = findViewById(R.id.drawer_page);
        homeList = findViewById(R.id.home_list);
        searchBox = findViewById(R.id.search_box);
        noMatchView = findViewById(R.id.no_match);
        wellbeingStatus = findViewById(R.id.wellbeing_status);
        quoteView = findViewById(R.id.quote);
        setupHint = findViewById(R.id.setup_hint);
        resultsList = findViewById(R.id.results_list);
        // A single adapter backs the drawer's result list; openDrawer, refreshHome and setWorkMode
        // refilter it in place rather than replacing it.
        homeAdapter = new AppDrawerAdapter(this);
        resultsList.setAdapter(homeAdapter);
        resultsList.setOnItemClickListener(new ItemClickHandler(this, 0));
        resultsList.setOnItemLongClickListener(new AppLongPressListener(this));
        searchBox.addTextChangedListener(new SearchTextWatcher(this));
        searchBox.setOnEditorActionListener(new SearchEditorActionListener(this));
        homePage.setOnLongClickListener(new ActivityLongClickListener(this));
        homePage.setAccessibilityDelegate(new MainAccessibilityDelegate(this));
        // Both pages get a LayoutChangeListener: kind 1 on the home page and kind 0 on the quote.
        homePage.addOnLayoutChangeListener(new LayoutChangeListener(this, 1));
        quoteView.setOnClickListener(new ActionClickListener2(this, 1));
        quoteView.setAccessibilityDelegate(new QuoteAccessibilityDelegate());
        quoteView.addOnLayoutChangeListener(new LayoutChangeListener(this, 0));
        setupHint.setOnClickListener(new ClickHandler(this, setupHint, 2));
        // Kind 0 handles gestures on the home page and kind 1 handles gestures in the drawer.
        homeGestures = new GestureDetector(this, new MainGestureListener(this, 0));
        drawerGestures = new GestureDetector(this, new MainGestureListener(this, 1));
        // The dispatcher exists from API 33; older versions reach onBackPressed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            CompatUtils.registerBackCallback(getOnBackInvokedDispatcher(), new BackNavigationCallback(this, 1));
        // The callback is delivered on mainHandler, so package changes arrive on the main thread,
        // where allApps is read and sorted.
        appsCallback = new LauncherAppsCallback(this);
        getSystemService(LauncherApps.class).registerCallback(appsCallback, mainHandler);
        // Date changes go to ActionReceiver kind 0; locale and work-profile availability changes
        // share kind 1.
        register(new ActionReceiver(this, 0), Intent.ACTION_DATE_CHANGED);
        register(new ActionReceiver(this, 1), Intent.ACTION_LOCALE_CHANGED,
                Intent.ACTION_MANAGED_PROFILE_AVAILABLE, Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE);
        // The screen receiver gets the application context, so it does not hold this activity.
        register(new ScreenReceiver(getApplicationContext(), 1), Intent.ACTION_SCREEN_OFF,
                Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT);
        // Usage events can't be read before the first unlock after boot: rescan the day then.
        register(new ActionReceiver2(0), Intent.ACTION_USER_UNLOCKED);
        NotificationCenter.pendingNotices.add(uiRefresh);
        // A lock screen skipped for a call is retried once the call ends (API 31 and later).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            callEndListener = new CallModeListener(getApplicationContext(), 1);
            getSystemService(android.media.AudioManager.class).addOnModeChangedListener(getMainExecutor(), callEndListener);
        }
        // Network changes record a context row for smart order while it is on.
        PlaceTracker.pendingTask = new DelayedTask2(getApplicationContext(), 5);
        // Runs DelayedTask2 kind 4 on PlaceTracker's own I/O executor rather than on worker.
        PlaceTracker.ioExecutor.execute(new DelayedTask2(getApplicationContext(), 4));
        // The preference listener is invoked once by hand because a registered listener only hears
        // later changes; this applies the stored settings at start.
        orderListener = new SmartOrderListener(getApplicationContext(), new NotificationDispatchTask(1));
        getSharedPreferences("launcher", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(orderListener);
        orderListener.onSharedPreferenceChanged(null, null);
        WallpaperBlanker.scheduleBlank(this);
        // The quote and the app list are loaded last, after every listener and receiver they might
        // trigger has been set up.
        showQuote();
        reloadApps();
    }

    /**
     * All the given actions share one filter, so a single receiver hears each of them;
     * RECEIVER_EXPORTED lets broadcasts sent by the system reach it.
     */
    void register(android.content.BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        receivers.add(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlaceTracker.onResume(this);
        // Posted rather than run directly, so it runs after onResume and the rest of the resume
        // pass have returned.
        mainHandler.post(new MainActionRunnable(this, 2));
        // Runs a second later and carries the uptime taken at this resume.
        mainHandler.postDelayed(new DelayedTask(this, SystemClock.uptimeMillis(), 0), 1000);
        // The worker gets its own copy of the list, so later changes to allApps on the main thread
        // do not alter what it iterates.
        worker.execute(new BackgroundTask(this, new ArrayList<>(allApps), loadGeneration, 3));
        updateSetupHint();
        // Home is resumed far more often than created: the status line and the watcher (which
        // stops while it can't read usage, and at once while the feature is off) are brought up
        // to date each time.
        WellbeingWatcher.start(this);
        updateWellbeingStatus();
    }

    @Override
    protected void onPause() {
        // PlaceTracker is paused before super.onPause, the reverse of the order used in onResume.
        PlaceTracker.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration made in onCreate: the package callback, the notice hook, the
        // receivers and the call-mode listener, which only exists on API 31 and later.
        getSystemService(LauncherApps.class).unregisterCallback(appsCallback);
        NotificationCenter.pendingNotices.remove(uiRefresh);
        for (android.content.BroadcastReceiver r : receivers) unregisterReceiver(r);
        if (callEndListener != null) getSystemService(android.media.AudioManager.class).removeOnModeChangedListener(callEndListener);
        // Open dialogs are dismissed so none is left attached to the activity window once it is
        // destroyed.
        dismissAllDialogs();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the home app; as the dispatcher callback does, it closes the drawer.
        closeDrawer();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Pressing home again returns to the home page.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) closeDrawer();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each ACTION_DOWN the scroll state is recorded before any gesture sees the touch, so
        // the gesture listeners read the state as it was when the finger landed. touchInsideHome
        // is true when the touch starts at or below the top of home_scroll.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouchTime = SystemClock.uptimeMillis();
            View scroll = findViewById(R.id.home_scroll);
            touchInsideHome = ev.getY() >= scroll.getTop();
            homeCanScrollDown = scroll.canScrollVertically(1);
            homeCanScrollUp = scroll.canScrollVertically(-1);
            touchStartedAtTop = !resultsList.canScrollVertically(-1);
        }
        boolean drawer = drawerPage.getVisibility() == View.VISIBLE;
        // When a gesture detector consumes the event, the views never receive it.
        if ((drawer ? drawerGestures : homeGestures).onTouchEvent(ev)) return true;
        return super.dispatchTouchEvent(ev);
    }

    // --- App list --- //

    public void reloadApps() {
        // The counter is raised before being passed, so each load carries a number higher than any
        // earlier one: two quick calls submit generations 1 and 2 in that order.
        worker.execute(new AppListLoader(this, ++loadGeneration, 0));
    }

    public void rebuildAppList() {
        refreshHome();
    }

    /** The apps in the order the user last left them: the label order when one is kept. */
    public ArrayList<AppEntry> orderedApps(ArrayList<AppEntry> apps) {
        // When a label order is kept, a copy of it is returned and the apps argument is ignored.
        return labelOrder != null ? new ArrayList<AppEntry>(labelOrder) : new ArrayList<>(apps);
    }

    public void applyOrder(ArrayList<AppEntry> apps) {
        // The sorts are layered: ArrayList.sort is stable, so each later sort sets the order and
        // ties keep the order left by the earlier sort. Two apps with equal usage scores therefore
        // stay in label order.
        UsageRecorder.sortByLabel(apps);
        if (usageScores != null) apps.sort(new RankComparator(usageScores, 0));
        if (smartRanks != null) apps.sort(new RankComparator(smartRanks, 1));
        if (smartOrderList != null) apps.sort(new OrderComparator(this, 2));
    }

    public void seedSmartOrder() {
        // A fresh home is seeded once with the most-used apps; the flag keeps one run at a time.
        if (!homeModel.prefs.getBoolean("seeded", false) && !suggestionsSeeded) {
            suggestionsSeeded = true;
            worker.execute(new BackgroundTask2(this, new ArrayList<>(allApps), UsageRecorder.excludedPackages, 1));
        }
        // While smart order is off, clearing the list makes getHomeList and applyOrder skip the
        // OrderComparator.
        if (!smartOrder.isSmartOrderEnabled()) {
            smartOrderList = null;
            return;
        }
        refreshSmartOrder();
    }

    public void refreshSmartOrder() {
        // Checked again here because it is also called directly after a permission grant.
        if (!smartOrder.isSmartOrderEnabled()) return;
        worker.execute(new ScheduledUpdateTask(this, (ArrayList) new ArrayList<>(allApps), SystemClock.uptimeMillis()));
    }

    /** Drops the packages' cached icons (keys begin with "package/") and bumps the icon generation. */
    public static void forgetPackages(MainActivity activity, String[] packages) {
        // Holds the IconCache2 class lock for the whole sweep and counter bump. Keys are read from
        // a snapshot, so removing entries does not disturb the loop, and the trailing "/" keeps
        // package "com.a" from matching a key under "com.ab/".
        synchronized (IconCache2.class) {
            for (android.util.LruCache cache : new android.util.LruCache[]{IconCache2.smallCache, IconCache2.bigCache})
                for (Object key : cache.snapshot().keySet())
                    for (String pkg : packages) if (((String) key).startsWith(pkg + "/")) cache.remove(key);
            IconCache2.pendingCount++;
        }
        // The reload runs after the lock is released, so the next icon loads miss the cache and
        // fetch fresh icons.
        activity.reloadApps();
    }

    public static String normalizeSearchText(String text) {
        // Lowercases with the default locale, splits accented letters into a base letter and
        // combining marks under NFD, then strips every mark: "Café" becomes "cafe".
        return Normalizer.normalize(text.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    public static String capitalize(String text) {
        // An empty string is returned as it is; otherwise only the first character changes, so
        // "mail" becomes "Mail".
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    public ArrayList getHiddenApps() {
        // The result follows the order of allApps, not the order of the stored set, and hidden
        // keys without a loaded entry are left out.
        ArrayList<AppEntry> hidden = new ArrayList<>();
        java.util.Set<String> keys = homeModel.getHiddenPackages();
        for (AppEntry e : allApps) if (keys.contains(e.key)) hidden.add(e);
        return hidden;
    }

    // --- Home --- //

    public ArrayList<AppEntry> getHomeList() {
        ArrayList<AppEntry> home = new ArrayList<>();
        // Keeps the order of the stored pins. A pin whose key has no entry in appsByComponent is
        // dropped from the view but stays in the stored list.
        for (String key : homeModel.getPins()) {
            AppEntry e = appsByComponent.get(key);
            if (e != null) home.add(e);
        }
        // Smart order is applied only while it is enabled and a list has been computed.
        if (smartOrderList != null && smartOrder.isSmartOrderEnabled()) home.sort(new OrderComparator(this, 2));
        return home;
    }

    public boolean isGridLayout() {
        // Home shows a list unless "home_layout" is stored as "grid".
        return "grid".equals(LauncherHelpers.launcherPrefs(this).getString("home_layout", "list"));
    }

    public boolean usesGreyIcons() {
        return LauncherHelpers.launcherPrefs(this).getBoolean("grey_icons", false);
    }

    /** Columns and rows for count apps on the home page's current height. */
    public int[] computeGridLayout(int count) {
        // More than eight apps get four columns, otherwise three, and rows round up: 10 apps give
        // 4 columns and (10 + 3) / 4 = 3 rows; 0 apps give 3 columns and 0 rows. The third value
        // is the page height in pixels, which is 0 before the first layout.
        int columns = count > 8 ? 4 : 3;
        int rows = (count + columns - 1) / columns;
        return new int[]{columns, rows, homePage.getHeight()};
    }

    public void refreshHome() {
        // The sort comes first so that both the drawer filter and the home rows see the new order.
        applyOrder(allApps);
        homeAdapter.applyFilter();
        renderHome();
    }

    public void renderHome() {
        // Every row is rebuilt from scratch on each call, so a row never keeps listeners or icons
        // from an earlier app.
        homeList.removeAllViews();
        ArrayList<AppEntry> home = getHomeList();
        boolean grid = isGridLayout();
        gridMetrics = computeGridLayout(home.size());
        // In list mode the grid is a single column.
        homeList.setColumnCount(grid ? gridMetrics[0] : 1);
        // Grid mode always shows icons; list mode shows them unless "home_icons" is turned off.
        // The icon size is 32 dp converted to pixels.
        boolean icons = grid || LauncherHelpers.launcherPrefs(this).getBoolean("home_icons", true);
        int size = (int) (getResources().getDisplayMetrics().density * 32);
        for (AppEntry e : home) {
            TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_app, homeList, false);
            row.setText(e.getDisplayName());
            row.setTag(e.key);
            row.setOnClickListener(new ClickHandler(this, e, 0));
            row.setOnLongClickListener(new ItemLongClickListener(this, e, 0));
            if (icons) IconCache2.loadIcon(this, e, false, new DrawableApplier(this, e, row, usesGreyIcons(), size));
            homeList.addView(row);
        }
    }

    public void moveApp(AppEntry entry, int by) {
        ArrayList<String> pins = homeModel.getPins();
        // Swaps the app with the pin "by" places away: with pins [A, B, C], moving C by -1 gives i
        // = 2 and j = 1, so the result is [A, C, B]. An app that isn't pinned, or a move past
        // either end, returns without saving or redrawing.
        int i = pins.indexOf(entry.key), j = i + by;
        if (i < 0 || j < 0 || j >= pins.size()) return;
        pins.set(i, pins.get(j));
        pins.set(j, entry.key);
        homeModel.savePins(pins);
        renderHome();
    }

    public void removeFromHome(AppEntry entry) {
        ArrayList<String> pins = homeModel.getPins();
        // ArrayList.remove(Object) drops only the first matching key.
        pins.remove(entry.key);
        homeModel.savePins(pins);
        homeModel.markSeeded();
        renderHome();
    }

    public void showQuote() {
        String[] quotes = getResources().getStringArray(R.array.quotes);
        android.content.SharedPreferences prefs = LauncherHelpers.launcherPrefs(this);
        boolean on = prefs.getBoolean("quotes_enabled", true);
        int skip = prefs.getInt("quotes_skip", 0);
        // Counts whole days since the epoch in UTC, so the quote changes at UTC midnight. With 5
        // quotes, day 20000 and a skip of 2, the index is 20002 % 5 = 2.
        int day = (int) (System.currentTimeMillis() / 86_400_000L);
        // The text is set even when the quote is hidden, so turning quotes back on shows the
        // current one.
        quoteView.setVisibility(on ? View.VISIBLE : View.GONE);
        quoteView.setText(quotes[(day + skip) % quotes.length]);
    }

    public void applyQuoteGradient() {
        // Long quotes are dimmed. Before the text is laid out getLineCount returns 0, which leaves
        // full opacity.
        quoteView.setAlpha(quoteView.getLineCount() > 3 ? 0.7f : 1f);
    }

    public void updateWellbeingStatus() {
        if (!wellbeing.isEnabled()) {
            wellbeingStatus.setVisibility(View.GONE);
            return;
        }
        wellbeingStatus.setVisibility(View.VISIBLE);
        // The level is read here on the main thread and handed to the worker task.
        worker.execute(new BackgroundTask3(this, wellbeing.getLevel(), 4));
    }

    public void setWellbeingEnabled(boolean on) {
        // The cache is invalidated after the write so the next read sees the new flag.
        wellbeing.prefs.edit().putBoolean("wellbeing_enabled", on).apply();
        wellbeing.invalidateCache();
        // Only turning the feature on starts the watcher; when it is turned off, the watcher stops
        // by itself as noted in onResume.
        if (on) {
            WellbeingWatcher.start(this);
            if (!wellbeing.hasUsageAccess()) showUsageAccessDialog();
        }
        updateWellbeingStatus();
        homeAdapter.notifyDataSetChanged();
    }

    // --- Drawer --- //

    public void openDrawer(boolean keyboard) {
        // Any alpha or offset left on the drawer page is cleared before it is shown.
        drawerPage.setAlpha(1f);
        drawerPage.setTranslationY(0f);
        drawerPage.setVisibility(View.VISIBLE);
        homePage.setVisibility(View.GONE);
        // Clearing the search box fires SearchTextWatcher; applyFilter then shows the full list.
        searchBox.setText("");
        homeAdapter.applyFilter();
        if (keyboard) {
            searchBox.requestFocus();
            // Posted so it runs after the focus request has been handled.
            mainHandler.post(new MainActionRunnable(this, 1));
        }
    }

    public void closeDrawer() {
        hideKeyboard();
        drawerPage.setVisibility(View.GONE);
        drawerPage.setTranslationY(0f);
        homePage.setVisibility(View.VISIBLE);
        homePage.setAlpha(1f);
        if (pendingDismissTask != null) {
            // The task is cleared after it runs, so a later close does not repeat it.
            pendingDismissTask.run();
            pendingDismissTask = null;
        }
    }

    public void hideKeyboard() {
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
    }

    /** A back swipe runs against the layout direction: right-to-left in a left-to-right layout. */
    public boolean isSwipeBack(float dx) {
        // In a left-to-right layout, dx = -120 counts as a back swipe; in a right-to-left layout
        // only a positive dx does.
        boolean rtl = getWindow().getDecorView().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        return rtl ? dx > 0 : dx < 0;
    }

    public static void countDrawerSwipe(MainActivity activity) {
        android.content.SharedPreferences p = LauncherHelpers.launcherPrefs(activity);
        // Read-then-write increment of a stored counter; one call adds exactly one.
        p.edit().putInt("drawer_swipes", p.getInt("drawer_swipes", 0) + 1).apply();
    }

    public void setWorkMode(boolean work) {
        // Work mode stays off when no work profile is known, whatever is asked.
        showingWork = work && workProfile != null;
        homeAdapter.applyFilter();
    }

    public void loadIcon(ImageView view, AppEntry entry, boolean grey, int mode) {
        view.setTag(entry.key);
        // A null filter clears any grey left on a reused view.
        view.setColorFilter(grey ? greyscaleFilter : null);
        IconCache2.loadIcon(this, entry, mode != 0, new IconSetter(this, entry, view));
    }

    public void loadAppIcons() {
        // Drawer icons are preloaded unless "drawer_icons" is off; home is redrawn either way.
        if (LauncherHelpers.launcherPrefs(this).getBoolean("drawer_icons", true)) IconCache2.preloadIcons(this, allApps);
        renderHome();
    }

    // --- Launching --- //

    public void launchApp(AppEntry entry, View view) {
        // The id is taken before the budget check, so every launch attempt raises the counter,
        // including ones that start at once.
        int id = ++pauseCount;
        String pkg = entry.component.getPackageName();
        // Apps without a budget start at once; budgeted ones are checked on the worker, which
        // receives the id, entry and view.
        if (!wellbeing.isBudgeted(pkg)) {
            startApp(entry, view);
            return;
        }
        worker.execute(new DeferredTask(this, pkg, id, entry, view));
    }

    public void startApp(AppEntry entry, View view) {
        try {
            getSystemService(LauncherApps.class).startMainActivity(entry.component, entry.user, null, null);
            // The launch is recorded only when startMainActivity returns; a thrown exception skips
            // both the record and the smart-order task.
            homeModel.recordLaunch(entry.component, entry.user);
            // Usage events don't show work and dual launches: the smart order learns them here.
            worker.execute(new BackgroundTask2(this, entry, new ArrayList<>(allApps), 3));
        } catch (RuntimeException e) {
            // Any RuntimeException from the start lands here, with a toast instead of a crash.
            showToast("Can't open that app");
        }
        // The drawer is closed whether or not the start succeeded.
        if (drawerPage.getVisibility() == View.VISIBLE) mainHandler.post(new MainActionRunnable(this, 3));
    }

    /** Scores a pick under each prefix of the current query (BackgroundTask2 kind 2). */
    public void launchSearchItem(AppEntry entry) {
        // The query is trimmed before being normalized, so surrounding spaces don't create extra
        // prefixes.
        worker.execute(new BackgroundTask2(this, normalizeSearchText(searchBox.getText().toString().trim()), entry, 2));
    }

    public void webSearch(String query) {
        startActivitySafely(new Intent(Intent.ACTION_WEB_SEARCH).putExtra("query", query));
    }

    public String defaultBrowserPackage() {
        // Resolves the handler for a bare https URL; null when nothing can handle it.
        android.content.pm.ResolveInfo info = getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://")), 0);
        return info == null ? null : info.activityInfo.packageName;
    }

    public void launchPackage(String pkg, Intent intent) {
        if (pkg != null) {
            // The package's own launch intent replaces the given one when it exists; otherwise the
            // given intent is used.
            Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
            if (launch != null) intent = launch;
        }
        startActivitySafely(intent);
    }

    public void startActivitySafely(Intent intent) {
        try {
            // NEW_TASK is added to every intent started this way.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException | SecurityException e) {
            showToast("No app found for that");
        }
    }

    public void openAppInfo(AppEntry entry) {
        // Uses LauncherApps, so the details screen opens for the entry's user profile as well.
        getSystemService(LauncherApps.class).startAppDetailsActivity(entry.component, entry.user, null, null);
    }

    public void openAppSettings() {
        startActivitySafely(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)));
    }

    // --- Menus and dialogs --- //

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String text) {
        // Messages are shown as short toasts.
        showToast(text);
    }

    AlertDialog track(AlertDialog dialog, int mode) {
        // Every tracked dialog is listed until dismissed; the mode is passed on to its dismiss
        // listener.
        openDialogs.add(dialog);
        dialog.setOnDismissListener(new DialogDismissListener2(this, dialog, mode));
        return dialog;
    }

    public void dismissAllDialogs() {
        // A copy is iterated, so the list can change while the dialogs are being dismissed; it is
        // cleared afterwards.
        for (Dialog d : new ArrayList<>(openDialogs)) d.dismiss();
        openDialogs.clear();
    }

    public void showMenu(SettingsMenu menu) {
        ArrayList titles = new ArrayList(), actions = new ArrayList();
        // The source fills the two lists in parallel; a null title means nothing to show, and no
        // dialog is created.
        String title = menu.buildItems(titles, actions);
        if (title == null) return;
        android.widget.ArrayAdapter adapter = new android.widget.ArrayAdapter(this, R.layout.item_menu, titles);
        // The adapter is built on the titles list itself. With a null click listener, setAdapter
        // leaves row taps to the listener set below.
        AlertDialog dialog = track(new AlertDialog.Builder(this).setTitle(title).setAdapter(adapter, null).create(), 1);
        DialogRefresher refresher = new DialogRefresher(dialog, menu, actions, titles, adapter);
        dialog.show();
        // A dialog opened from a row changes a value: the rows are rebuilt when the menu is back in
        // front (posted, as a rebuild may close the dialog, which can't be done in its focus change).
        dialog.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(
                new WindowFocusRunnableListener(() -> mainHandler.post(refresher)));
        // The menu stays open: a tapped row runs its action and the rows are rebuilt in place.
        dialog.getListView().setOnItemClickListener((list, row, i, id) -> {
            // The tapped index selects the matching action.
            new RunnableClickListener(actions, 1).onClick(dialog, i);
            refresher.run();
        });
    }

    public void addAppMenuItems(AppEntry app, ArrayList<String> choices, ArrayList<Runnable> actions) {
        // Adds App info and Uninstall to the end of the given parallel lists, with actions 10 and
        // 11.
        choices.add("App info");
        actions.add(new MainActionTask(this, app, 10));
        choices.add("Uninstall");
        actions.add(new MainActionTask(this, app, 11));
    }

    public void showAppMenu(AppEntry app) {
        // Both lists grow in step, so the choice at index i runs actions[i].
        boolean fixed = smartOrder.getFixedPackages().contains(app.key);
        ArrayList<String> choices = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        if (smartOrder.isSmartOrderEnabled()) {
            // With smart order on, a single toggle replaces the move rows: action 3 when the app
            // is fixed, action 0 when it isn't.
            choices.add(fixed ? "Let smart order move it" : "Keep in place");
            actions.add(new MainActionTask(this, app, fixed ? 3 : 0));
        } else {
            choices.add("Move up");
            actions.add(new MainActionTask(this, app, 1));
            choices.add("Move down");
            actions.add(new MainActionTask(this, app, 2));
        }
        choices.add("Rename");
        actions.add(new MainActionTask(this, app, 4));
        choices.add("Remove from home");
        actions.add(new MainActionTask(this, app, 5));
        choices.add("Edit home apps");
        actions.add(new PendingAction(this, 4));
        addAppMenuItems(app, choices, actions);
        track(new AlertDialog.Builder(this).setTitle(app.getDisplayName())
                .setItems(choices.toArray(new String[0]), new RunnableClickListener(actions, 1)).create(), 1).show();
    }

    public void showRenameDialog(AppEntry app) {
        EditText input = new EditText(this);
        // The field starts with the stored label; Reset is handled by WellbeingChoiceListener kind
        // 1.
        input.setText(app.label);
        track(new AlertDialog.Builder(this).setTitle("Rename").setView(input)
                .setPositiveButton("OK", new DialogClickListener(this, app, input, 1))
                .setNeutralButton("Reset", new WellbeingChoiceListener(this, app, 1))
                .setNegativeButton("Cancel", null).create(), 1).show();
    }

    /** The home-pins picker: every listed app with the pinned ones checked. */
    public void refreshUsage() {
        ArrayList<String> pins = homeModel.getPins();
        // A copy keeps the names, ticks and entries at the same indexes even if allApps changes
        // before Done.
        ArrayList<AppEntry> entries = new ArrayList<>(allApps);
        String[] names = new String[entries.size()];
        boolean[] checked = new boolean[entries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = entries.get(i).getDisplayName();
            checked[i] = pins.contains(entries.get(i).key);
        }
        // The same checked array is handed to both listeners.
        track(new AlertDialog.Builder(this).setTitle("Home apps")
                .setMultiChoiceItems(names, checked, new CheckChoiceListener(checked, 0))
                .setPositiveButton("Done", new AppSelectionListener(this, pins, entries, checked))
                .setNegativeButton("Cancel", null).create(), 1).show();
    }

    public void openOptions() {
        // Opens the settings menu with -1.
        showMenu(new SettingsMenu(this, -1));
    }

    public void showPermissionDialog(String title, String message, String permission, int requestCode) {
        track(new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("Allow", new PermissionClickListener(this, permission, requestCode))
                .setNegativeButton("Not now", null).create(), 1).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Only the first result is checked; an empty result, which a cancelled request can return,
        // does nothing.
        if (results.length > 0 && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
            onPermissionGranted(requestCode);
    }

    /** 21 places, 22 walking and driving, 23 calendar meetings. */
    public void onPermissionGranted(int requestCode) {
        if (requestCode == 21) PlaceTracker.getPhoneStatePrefs(this).edit().putBoolean("places_on", true).apply();
        else if (requestCode == 22) PlaceTracker.setMotionOn(this, true, worker);
        else if (requestCode == 23) PlaceTracker.getPhoneStatePrefs(this).edit().putBoolean("calendar_on", true).apply();
        // The smart order is refreshed after any granted request, whether or not it is one of the
        // three codes above.
        refreshSmartOrder();
    }

    public void guardRestrictedSetting(int kind, String title, PendingAction action) {
        // The kind argument is not read; any restricted level above 0 shows the dialog instead of
        // running the action.
        if (LauncherHelpers.getRestrictedSettingsLevel(this) > 0) showRestrictedDialog(title, action);
        else action.run();
    }

    public void showRestrictedDialog(String what, Runnable then) {
        track(new AlertDialog.Builder(this).setTitle("Allow restricted settings")
                .setMessage("Android blocks " + what + " for apps it didn't install. Open App info, tap \u22ee, then Allow restricted settings.")
                .setPositiveButton("App info", new SettingsChoiceListener(this, 6))
                .setNegativeButton("Cancel", null).create(), 1).show();
        // The action is kept for runPendingActions, which runs it once no dialog is open and the
        // restriction is gone.
        pendingPermissionName = what;
        pendingPermissionAction = then;
    }

    public static void showNotificationAccessDialog(MainActivity a) {
        // Static, taking the activity, yet still tracked like the other dialogs.
        a.track(new AlertDialog.Builder(a).setTitle("Notification access")
                .setMessage("The lock screen shows your notifications and media when the launcher may read them.")
                .setPositiveButton("Open settings", new SettingsChoiceListener(a, 7))
                .setNegativeButton("Cancel", null).create(), 1).show();
    }

    public void showUsageAccessDialog() {
        track(new AlertDialog.Builder(this).setTitle("Usage access")
                .setMessage("Healthy screen time counts the time spent in apps, which needs usage access.")
                .setPositiveButton("Open settings", new SettingsChoiceListener(this, 3))
                .setNegativeButton("Cancel", null).create(), 1).show();
    }

    public void showOverlayDialog() {
        track(new AlertDialog.Builder(this).setTitle("Display over other apps")
                .setMessage("The lock screen needs to show over other apps.")
                .setPositiveButton("Open settings", new SettingsChoiceListener(this, 8))
                .setNegativeButton("Cancel", null).create(), 1).show();
    }

    public ArrayList<MenuEntry> buildSetupItems() {
        ArrayList<MenuEntry> items = new ArrayList<>();
        android.app.role.RoleManager roles = getSystemService(android.app.role.RoleManager.class);
        // The second value marks the step done; a missing RoleManager counts as done.
        items.add(new MenuEntry("Make this the home app", roles == null || roles.isRoleHeld(android.app.role.RoleManager.ROLE_HOME), true, new PendingAction(this, 23)));
        items.add(new MenuEntry("Notification access", NotificationCenter.isConnected(), true, new PendingAction(this, 24)));
        // The usage-access and notification steps appear only while the wellbeing feature is on,
        // and the overlay step only while the lock screen is on.
        if (wellbeing.isEnabled()) {
            items.add(new MenuEntry("Usage access", wellbeing.hasUsageAccess(), true, new PendingAction(this, 25)));
            items.add(new MenuEntry("Notifications", getSystemService(android.app.NotificationManager.class).areNotificationsEnabled(), true, new PendingAction(this, 27)));
        }
        if (LockStyles.isLockScreenEnabled(this))
            items.add(new MenuEntry("Display over other apps", Settings.canDrawOverlays(this), true, new PendingAction(this, 26)));
        return items;
    }

    public int countPendingSetup() {
        int n = 0;
        // Counts entries whose pinned flag is false. Each call rebuilds the list, so role,
        // notification, usage and overlay state are read afresh.
        for (MenuEntry e : buildSetupItems()) if (!e.pinned) n++;
        return n;
    }

    public boolean hasPendingSetup(ArrayList<MenuEntry> items) {
        // With restricted level 0 nothing is reported as pending, whatever the items say.
        if (LauncherHelpers.getRestrictedSettingsLevel(this) == 0) return false;
        for (MenuEntry e : items) if (!e.pinned) return true;
        return false;
    }

    public void showSetupDialog() {
        if (setupDialogPending) return;
        setupDialogPending = true;
        ArrayList<MenuEntry> items = buildSetupItems();
        ListView list = new ListView(this);
        MenuAdapter adapter = new MenuAdapter(items, getLayoutInflater());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new ItemClickHandler(items, 1));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Finish setup").setView(list).create();
        // Added to openDialogs directly, with dismiss mode 0 rather than the mode 1 that track
        // gives.
        openDialogs.add(dialog);
        dialog.setOnDismissListener(new DialogDismissListener2(this, dialog, 0));
        DialogRefreshTask refresh = new DialogRefreshTask(this, dialog, items, adapter, 1);
        // The rows are refreshed as soon as the dialog shows, before any focus change.
        dialog.setOnShowListener(d -> refresh.run());
        dialog.show();
        // Access granted in the system settings ticks its row when the dialog is back in front.
        dialog.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(
                new WindowFocusRunnableListener(() -> mainHandler.post(refresh)));
    }

    public void updateSetupHint() {
        int pending = countPendingSetup();
        // The text is set even when the hint is hidden, so it is current when it next appears.
        setupHint.setVisibility(pending == 0 ? View.GONE : View.VISIBLE);
        setupHint.setText("Finish setup (" + pending + ")");
    }

    /** Runs a step that waited on a setting once no dialog is left in front of it. */
    public void runPendingActions() {
        // Waits while any dialog is open or while settings are still restricted.
        if (!openDialogs.isEmpty() || pendingPermissionAction == null) return;
        if (LauncherHelpers.getRestrictedSettingsLevel(this) > 0) return;
        Runnable action = pendingPermissionAction;
        // Both fields are cleared before the action runs, so an action that stores a new pending
        // step is not wiped.
        pendingPermissionAction = null;
        pendingPermissionName = null;
        action.run();
    }
}

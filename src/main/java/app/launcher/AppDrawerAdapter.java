/*
 * Backs the app drawer list. applyFilter reads the search box, preferences and MainActivity state
 * into the adapter's flags and rebuilds filteredApps, and getView then draws each entry from those
 * flags. Outside a search it lists the non-hidden apps of the shown profile in allApps order. In a
 * search it puts prefix matches and apps with strong search-habit scores first, then substring
 * matches, each group sorted by a UsageComparator over those scores. applyFilter also sets or
 * hides the empty-state message.
 */
package app.launcher;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torvitix.minimal.MainActivity;
import com.torvitix.minimal.R;

import java.util.ArrayList;
import java.util.List;

public final class AppDrawerAdapter extends BaseAdapter {
    public final MainActivity activity;
    /**
     * Rebuilt only by applyFilter; the flags below are set there and read by getView.
     */
    public final ArrayList<AppEntry> filteredApps = new ArrayList();
    public boolean searchActive, hasWorkProfile, showIcons, workPaused;

    public AppDrawerAdapter(MainActivity activity) { this.activity = activity; }

    @Override public int getCount() { return filteredApps.size(); }
    @Override public AppEntry getItem(int pos) { return filteredApps.get(pos); }

    /**
     * Ids come from the key's hashCode, so an app keeps its id across refilters.
     */
    @Override
    public long getItemId(int pos) { return getItem(pos).key.hashCode(); }

    @Override
    public boolean hasStableIds() { return true; }

    @Override
    public View getView(int pos, View convert, ViewGroup parent) {
        MainActivity act = activity;
        View view = convert;
        AppViewHolder h;
        // A new row gets a holder stored as its tag; a recycled row reuses it.
        if (view == null) {
            view = act.getLayoutInflater().inflate(R.layout.item_drawer_app, parent, false);
            h = new AppViewHolder(view);
            view.setTag(h);
        } else {
            h = (AppViewHolder) view.getTag();
        }

        AppEntry ai = getItem(pos);
        // Search shows the display name, browsing the plain label.
        String label = searchActive ? ai.getDisplayName() : ai.getLabel();
        h.label.setText(label);
        // Milliseconds per app, 0 when unknown.
        long ms = (Long) activity.dailyUsage.getOrDefault(ai.key, 0L);
        // Daily time, shown from one minute on as "Xm" or "Xh Ym".
        String time;
        if (ms < 60_000) {
            time = "";
        } else {
            long minutes = ms / 60_000;
            // 59 999 ms shows nothing; 125 minutes shows "2h 5m"; 45 minutes shows "45m".
            time = minutes < 60 ? minutes + "m" : minutes / 60 + "h " + minutes % 60 + "m";
        }
        h.time.setText(time);
        view.setContentDescription(ms < 60_000 ? label
            : label + ", " + WellbeingManager.formatDuration(ms) + " a day");
        // Dimmed when blocked, or when the app is managed and hasWorkProfile is set, which
        // applyFilter only does while the work profile is in quiet mode.
        boolean wellbeingLimited = activity.wellbeing.isBudgeted(ai.component.getPackageName())
            || (ai.work && hasWorkProfile);
        h.label.setAlpha(wellbeingLimited ? 0.55f : 1f);

        ImageView iv = h.icon;
        // Without icons the row returns early and no icon is loaded.
        if (!showIcons) { iv.setVisibility(View.GONE); return view; }
        iv.setVisibility(View.VISIBLE);
        iv.setAlpha(wellbeingLimited ? 0.55f : 1f);
        activity.loadIcon(iv, ai, workPaused, 0);
        return view;
    }

    public final void applyFilter() {
        MainActivity act = activity;
        List<AppEntry> allApps = act.allApps;
        // The query is trimmed and then normalized, and an empty result means no search.
        String query = MainActivity.normalizeSearchText(act.searchBox.getText().toString().trim());
        searchActive = !query.isEmpty();
        // True only when a work profile exists and is in quiet mode.
        hasWorkProfile = act.workProfile != null && act.homeModel.isQuietMode(act.workProfile);
        showIcons = act.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .getBoolean("drawer_icons", true);
        workPaused = act.usesGreyIcons();

        java.util.Set<String> hidden = act.homeModel.getHiddenPackages();
        ArrayList<AppEntry> startsWith = new ArrayList<>();
        ArrayList<AppEntry> contains   = new ArrayList<>();
        LabelFunction normalize = new LabelFunction();
        for (AppEntry ai : allApps) {
            // Hidden apps are excluded from search too.
            if (hidden.contains(ai.key)) continue;
            // Outside a search, only the apps of the profile being shown are listed.
            if (!searchActive && ai.work != act.showingWork) continue;
            if (!searchActive) { startsWith.add(ai); continue; }
            // Normalized lowercase labels are cached in searchLabelCache, keyed by label.
            String lower = MainActivity.searchLabelCache.computeIfAbsent(ai.label, normalize);
            // Each app lands in at most one group, and a prefix match wins.
            if (lower.startsWith(query)) startsWith.add(ai);
            else if (lower.contains(query)) contains.add(ai);
        }

        if (searchActive) {
            // Apps often picked for queries with the same first four characters.
            java.util.HashMap<String, Float> ug = new java.util.HashMap<>();
            if (!query.isEmpty()) {
                // Habit keys are the query's first four characters, a NUL character, then the app
                // key; the query "notes" reads keys that start with "note\0".
                String prefix = query.substring(0, Math.min(4, query.length())) + "\0";
                for (java.util.Map.Entry<String, ?> e : act.getSharedPreferences("search_habits", Context.MODE_PRIVATE).getAll().entrySet())
                    if (e.getKey().startsWith(prefix) && e.getValue() instanceof Float)
                        ug.put(e.getKey().substring(prefix.length()), (Float) e.getValue());
            }
            // An app scored 2 or more joins the first group even without a text match, unless it
            // is hidden or already listed.
            for (AppEntry ai : allApps)
                if (ug.getOrDefault(ai.key, 0f) >= 2f && !hidden.contains(ai.key)
                    && !startsWith.contains(ai) && !contains.contains(ai))
                    startsWith.add(ai);
            UsageComparator byGravity = new UsageComparator(ug, 2);
            // Both groups use the same ordering, and prefix matches stay ahead of substring
            // matches.
            startsWith.sort(byGravity);
            contains.sort(byGravity);
        }
        filteredApps.clear();
        filteredApps.addAll(startsWith);
        filteredApps.addAll(contains);
        notifyDataSetChanged();
        if (filteredApps.isEmpty() && searchActive) {
            // The message uses the raw trimmed text, not the normalized query.
            act.noMatchView.setText("Search the web for \u201c" + act.searchBox.getText().toString().trim() + "\u201d");
            act.noMatchView.setVisibility(View.VISIBLE);
        } else if (!searchActive && act.showingWork && act.homeModel.isQuietMode(act.workProfile)) {
            act.noMatchView.setText("Work apps are paused. Tap one to turn them back on.");
            act.noMatchView.setVisibility(View.VISIBLE);
        } else {
            act.noMatchView.setVisibility(View.GONE);
        }
    }
}

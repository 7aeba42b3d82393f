package com.torvitix.minimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The launcher started the way the system starts a home app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, home).setup();
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    /** Start: home shows the quote, the drawer lists the device's launcher activities. */
    @Test
    public void startsWithHomeAndDrawer() throws Exception {
        MainActivity a = start();
        TextView quote = a.findViewById(R.id.quote);
        assertTrue(quote.getText().length() > 0);
        assertEquals(View.VISIBLE, a.homePage.getVisibility());
        a.openDrawer(false);
        assertEquals(View.VISIBLE, a.drawerPage.getVisibility());
        a.closeDrawer();
        assertEquals(View.VISIBLE, a.homePage.getVisibility());
        // The README's start command saves the window's picture under target/.
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888);
        a.getWindow().getDecorView().draw(new android.graphics.Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void load(MainActivity a, app.launcher.AppEntry... apps) {
        new app.launcher.AppListUpdater(a, a.loadGeneration, new java.util.ArrayList<>(java.util.Arrays.asList(apps)),
                null, new java.util.HashMap(), new java.util.HashMap(), null, null, null).run();
    }

    static app.launcher.AppEntry entry(String pkg, String label) {
        return new app.launcher.AppEntry(new ComponentName(pkg, pkg + ".Main"), Process.myUserHandle(), 0, label, false, false, false);
    }

    /** Pinned apps show on home; the drawer search filters the list. */
    @Test
    public void pinsShowOnHomeAndSearchFilters() {
        MainActivity a = start();
        app.launcher.AppEntry clock = entry("com.example.clock", "Clock"), notes = entry("com.example.notes", "Notes");
        load(a, clock, notes);
        a.homeModel.savePins(new java.util.ArrayList<>(java.util.List.of(notes.key)));
        a.renderHome();
        assertEquals(1, a.homeList.getChildCount());
        assertEquals("Notes", ((TextView) a.homeList.getChildAt(0)).getText().toString());
        a.openDrawer(false);
        assertEquals(2, a.homeAdapter.getCount());
        a.searchBox.setText("clo");
        assertEquals(1, a.homeAdapter.getCount());
        assertEquals(clock, a.homeAdapter.getItem(0));
    }

    /** A long press on home opens the settings menu. */
    @Test
    public void longPressOpensSettings() {
        MainActivity a = start();
        a.homePage.performLongClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
    }

    /** The quotes switch in the More menu hides the quote, and a restart keeps it hidden. */
    @Test
    public void quotesSwitchIsKept() {
        MainActivity a = start();
        new app.launcher.PrefToggleTask(a, true, 9).run();
        assertEquals(View.GONE, a.findViewById(R.id.quote).getVisibility());
        assertEquals(View.GONE, start().findViewById(R.id.quote).getVisibility());
    }

    /** Choosing a wellbeing level in its dialog stores it. */
    @Test
    public void wellbeingLevelChoiceIsStored() {
        MainActivity a = start();
        android.app.AlertDialog d = new android.app.AlertDialog.Builder(a).create();
        new app.launcher.WellbeingChoiceListener(a, app.launcher.WellbeingLevel.values(), 0).onClick(d, 2);
        assertEquals(app.launcher.WellbeingLevel.HIGH, a.wellbeing.getLevel());
    }

    /** Hide from the app menu takes the app out of the drawer, and a restart keeps it hidden. */
    @Test
    public void hideIsKept() {
        MainActivity a = start();
        app.launcher.AppEntry notes = entry("com.example.notes", "Notes");
        load(a, notes, entry("com.example.clock", "Clock"));
        new app.launcher.MainActionTask(a, notes, 9).run();
        a.openDrawer(false);
        assertEquals(1, a.homeAdapter.getCount());
        assertTrue(start().homeModel.getHiddenPackages().contains(notes.key));
    }
}

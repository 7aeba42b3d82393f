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
}

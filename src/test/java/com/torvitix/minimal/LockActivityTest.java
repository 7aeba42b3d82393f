package com.torvitix.minimal;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The lock screen as LockStyles launches it. */
@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

    /** Without the notification listener bound, the lock screen closes itself again. */
    @Test
    public void closesWithoutNotificationAccess() {
        LockActivity a = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertTrue(a.isFinishing());
    }
}

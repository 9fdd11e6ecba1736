/*
 * Covers two smaller screens. The incoming call activity must show over the lock screen and end
 * itself when paused. NewCourse makes place lookups that go through TestGeocoder and logs what
 * they find under the tag "locality".
 */
package com.quabevik.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@Config(shadows = TestGeocoder.class)
public class SideScreensTest extends AppTestCase {

    @Test
    public void incomingCallShowsOverTheLockScreenAndFinishesWhenPaused() {
        ActivityController<IncomingCallActivity> controller = Robolectric.buildActivity(IncomingCallActivity.class).setup();
        int flags = controller.get().getWindow().getAttributes().flags;
        // The mask isolates the single flag bit, so other window flags set by the activity cannot
        // affect the comparison.
        assertEquals(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        controller.pause();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void newCourseLogsThePlacesItsLookupsFind() throws Exception {
        Robolectric.buildActivity(NewCourse.class).setup();
        // The lookups run off the main thread, so the test waits until nine entries are logged;
        // the next assert checks that the last lookup by name did not run on the main looper's
        // thread.
        idleUntil(() -> ShadowLog.getLogsForTag("locality").size() == 9);
        assertNotSame(Looper.getMainLooper().getThread(), TestGeocoder.lookupThread);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("locality");
        assertEquals(9, logs.size());
        assertEquals("b", logs.get(0).msg);
        assertEquals("bousmail", logs.get(7).msg);
        assertEquals("Bou IsmaïlAlgérie", logs.get(8).msg);
    }
}

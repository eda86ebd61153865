/*
 * Drives ClearEditText and DelayButton on a Robolectric activity and its main looper. The clear
 * test reads the end drawable, slot 2 of getCompoundDrawables, as the clear mark and taps near the
 * field's right edge. The countdown test moves the main looper's clock ahead three seconds so
 * every tick runs, and it records the listener's callbacks in order so their sequence can be
 * compared at the end.
 */
package com.valnofen.usermodule.ui.view;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The clear mark and the countdown that the screens' inputs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh activity to use
     * as the views' Context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void clearMarkShowsWithTextUnlessHiddenAndEmptiesTheField() {
        ClearEditText edit = new ClearEditText(activity);
        // Gives the field a 400 by 60 size, so the touch at (395, 30) lands 5 pixels inside its
        // right edge.
        edit.layout(0, 0, 400, 60);
        assertNull(edit.getCompoundDrawables()[2]);
        edit.setText("13800138000");
        assertNotNull(edit.getCompoundDrawables()[2]);
        // Hiding the mark removes the drawable even though the field still holds text.
        edit.setClearVisible(false);
        assertNull(edit.getCompoundDrawables()[2]);
        // The mark is shown again before the touch, because the tap is expected to hit it and
        // empty the field.
        edit.setClearVisible(true);
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent, and the test expects that event alone to clear the text.
        edit.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 395, 30, 0));
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void countdownDisablesTheButtonEachSecondThenRestoresIt() {
        DelayButton button = new DelayButton(activity);
        button.setText("获取验证码");
        List<String> events = new ArrayList<>();
        button.setDelayListener(new DelayButton.OnDelayListener() {
            @Override
            public void onStartDelay(int second) {
                events.add("start " + second);
            }

            @Override
            public void onRun(int second) {
                events.add("run " + second);
            }

            @Override
            public void onFinish() {
                events.add("finish");
            }
        });
        // The button is expected to go disabled and show the full count at once, with
        // onStartDelay(3) called before any time passes.
        button.delay(3);
        assertFalse(button.isEnabled());
        assertEquals("3秒后重发", button.getText().toString());
        // Three seconds of looper time give ticks at 2 and 1 and then the finish, which brings
        // back the earlier text and the enabled state.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(button.isEnabled());
        assertEquals("获取验证码", button.getText().toString());
        // onRun never sees 3 or 0: the start reports the full count, and the finish takes the
        // place of a last tick.
        assertEquals(List.of("start 3", "run 2", "run 1", "finish"), events);
    }
}

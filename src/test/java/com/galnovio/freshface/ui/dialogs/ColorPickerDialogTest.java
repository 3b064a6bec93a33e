/*
 * Shows the colour picker with a half-transparent starting colour and checks the transparency bar
 * and its label are set from that colour's alpha. It then taps the wheel's ring and then its
 * centre. The listener must get the ring's hue with the bar's alpha kept, and the dialog must
 * close.
 */
package com.galnovio.freshface.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.views.ColorClickWheel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {

    @Test
    public void ringPicksTheHueCenterCommitsItWithTheBarsAlpha() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One-element array so the anonymous listener can hand back the colour the test asserts
        // on.
        final int[] picked = new int[1];
        ColorPickerDialog dialog = new ColorPickerDialog(activity, new ColorClickWheel.OnColorChangedListener() {
            public void colorChanged(int color) {
                picked[0] = color;
            }
        }, 0x80123456, 0xFFFFFFFF);
        dialog.show();
        // Idling lets the dialog lay out, so the wheel has a width before touch positions are
        // derived from it.
        shadowOf(Looper.getMainLooper()).idle();

        SeekBar bar = (SeekBar) dialog.findViewById(R.id.sb_transparence);
        // The bar starts from the starting colour's alpha 0x80 and shows 127.
        assertEquals(127, bar.getProgress());
        assertEquals("Transparence: 127", ((TextView) dialog.findViewById(R.id.tv_transparence)).getText().toString());

        ColorClickWheel wheel = (ColorClickWheel) dialog.findViewById(R.id.ccw_color);
        float c = wheel.getWidth() / 2f;
        touch(wheel, MotionEvent.ACTION_DOWN, c + c * 0.84f, c); // the ring at 3 o'clock: red
        touch(wheel, MotionEvent.ACTION_UP, c + c * 0.84f, c);
        // A ring touch only selects a hue; nothing reaches the listener until the centre is
        // tapped.
        assertEquals(0, picked[0]);
        touch(wheel, MotionEvent.ACTION_DOWN, c, c);
        touch(wheel, MotionEvent.ACTION_UP, c, c);

        // Alpha 0x80 comes from the bar and red from the ring: the hue touch did not replace the
        // alpha.
        assertEquals(0x80FF0000, picked[0]);
        assertFalse(dialog.isShowing());
    }

    private static void touch(ColorClickWheel wheel, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are local to the wheel, since the event goes straight to it rather than
        // through the dialog's window.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}

package com.galnovio.freshface.ui.widgets.rssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.stubs.RSSServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RSSReaderTest {
    private static final int ID = 7;
    private Application app;

    @Before
    public void setUp() throws Exception {
        RSSServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier cond) {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        assertTrue(cond.getAsBoolean());
    }

    private RSSReaderView startWidget() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        RSSReaderView v = (RSSReaderView) LayoutInflater.from(home).inflate(R.layout.widget_rss_reader, null);
        v.setInstanceId(ID);
        home.setContentView(v);
        ListView list = v.findViewById(R.id.lv_rss);
        waitFor(() -> list.getCount() > 0 && v.findViewById(R.id.pb_progress).getVisibility() == View.GONE);
        idle();
        return v;
    }

    private static List<String> titles(RSSReaderView v) {
        ListView list = v.findViewById(R.id.lv_rss);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static String subTitle(RSSReaderView v) {
        return ((TextView) v.findViewById(R.id.tv_sub_title)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void input(String text) {
        AlertDialog d = latestDialog();
        ((EditText) d.findViewById(R.id.et_input)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void newWidgetReadsTheDefaultFeedWithUnreadMarks() {
        RSSReaderView v = startWidget();

        assertEquals("[City council approves riverside park plan, Storm front expected to reach the coast by Friday, "
                + "Local library extends weekend opening hours]", titles(v).toString());
        assertEquals("3 unread", subTitle(v));
        TextView first = (TextView) ((ListView) v.findViewById(R.id.lv_rss)).getChildAt(0);
        assertNotNull(first.getCompoundDrawables()[2]);
    }
}

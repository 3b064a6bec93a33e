package com.galnovio.freshface.ui.widgets.rssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galnovio.freshface.HomeTestSupport.findWidget;
import static com.galnovio.freshface.HomeTestSupport.idle;
import static com.galnovio.freshface.HomeTestSupport.startHome;
import static com.galnovio.freshface.HomeTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.ui.models.ItemInfo;
import com.galnovio.stubs.RSSServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RSSReaderTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        RSSServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    private static final String FAVORITES = "<favorites><favorite type=\"widget\" subType=\"rss_reader\""
            + " screen=\"2\" x=\"0\" y=\"0\" spanX=\"4\" spanY=\"3\"/></favorites>";

    private AHome home;

    /** The widget as AHome places it, once its first fetch has been listed. */
    private RSSReaderView startWidget() throws Exception {
        home = startHome(FAVORITES);
        RSSReaderView v = findWidget(home, RSSReaderView.class);
        ListView list = v.findViewById(R.id.lv_rss);
        waitFor(() -> list.getCount() > 0 && v.findViewById(R.id.pb_progress).getVisibility() == View.GONE);
        return v;
    }

    private static int instanceId(RSSReaderView v) {
        return ((ItemInfo) v.getTag()).id;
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
    public void newWidgetReadsTheDefaultFeedWithUnreadMarks() throws Exception {
        RSSReaderView v = startWidget();

        assertEquals("[City council approves riverside park plan, Storm front expected to reach the coast by Friday, "
                + "Local library extends weekend opening hours]", titles(v).toString());
        assertEquals("3 unread", subTitle(v));
        TextView first = (TextView) ((ListView) v.findViewById(R.id.lv_rss)).getChildAt(0);
        assertNotNull(first.getCompoundDrawables()[2]);
    }
}

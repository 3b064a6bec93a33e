/*
 * Runs one AsyncTask and checks that onPreExecute comes before onPostExecute, that doInBackground
 * runs off the main thread, and that its result, the argument's length, reaches onPostExecute on
 * the main thread.
 */
package com.galnovio.freshface.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {

    @Test
    public void resultReachesOnPostExecuteOnTheMainThread() throws Exception {
        final List<String> steps = new ArrayList<String>();
        // Slot 0 records the background thread, slot 1 the thread of onPostExecute; a non-null
        // slot 1 also ends the wait loop.
        final Thread[] threads = new Thread[2];
        new AsyncTask<String, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                steps.add("pre");
            }

            @Override
            protected Integer doInBackground(String... params) {
                threads[0] = Thread.currentThread();
                return params[0].length();
            }

            @Override
            protected void onPostExecute(Integer result) {
                threads[1] = Thread.currentThread();
                steps.add("post " + result);
            }
        }.execute("abcd");

        // Up to 200 rounds of 10 ms, about two seconds: each sleep gives the background thread
        // time, and idling the main looper runs the posted onPostExecute.
        for (int i = 0; i < 200 && threads[1] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // "abcd" has length 4.
        assertEquals("[pre, post 4]", steps.toString());
        assertNotSame(Looper.getMainLooper().getThread(), threads[0]);
        assertSame(Looper.getMainLooper().getThread(), threads[1]);
    }
}

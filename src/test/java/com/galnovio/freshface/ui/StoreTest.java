package com.galnovio.freshface.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.galnovio.freshface.R;
import com.galnovio.freshface.client.SessionManager;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.stubs.StoreServer;
import com.galnovio.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The item store screens against the store stand-in (stubs StoreServer), entered as the console's "Download more" does. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private static int sAccounts;
    private Application app;

    @Before
    public void setUp() throws Exception {
        StoreServer.start();
        app = RuntimeEnvironment.getApplication();
        // what the console (EasySetup) does before "Download more" on a fresh process
        PrefUtil.clear();
        PrefUtil.init(app);
        SessionManager.destroy();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stopAll();
    }

    // ---- job 1: register ----

    @Test
    public void registerCreatesTheAccountAndLeadsToSignIn() {
        String email = newEmail();
        Register reg = Robolectric.buildActivity(Register.class).setup().get();
        fill(reg, R.id.et_email, email);
        fill(reg, R.id.et_password, "secret1");
        fill(reg, R.id.et_retype_password, "secret1");
        click(reg, R.id.btn_done);
        ViewAnimator center = reg.findViewById(R.id.va_center_area);
        waitFor(() -> center.getDisplayedChild() == 1);
        assertEquals(reg.getString(R.string.hint_account_registered), text(reg, R.id.tv_hint));

        click(reg, R.id.btn_done);
        assertTrue(reg.isFinishing());
        Intent next = shadowOf(reg).getNextStartedActivity();
        assertEquals(SignIn.class.getName(), next.getComponent().getClassName());
        // the account signs in with the password the server decrypted: the email is already filled in
        SignIn signIn = Robolectric.buildActivity(SignIn.class, next).setup().get();
        assertEquals(email, text(signIn, R.id.et_email));
        fill(signIn, R.id.et_password, "secret1");
        click(signIn, R.id.btn_sign_in);
        waitFor(signIn::isFinishing);
    }

    @Test
    public void registerWarnsOfEachBadForm() {
        Register reg = Robolectric.buildActivity(Register.class).setup().get();
        String[][] forms = {
                {"", "secret1", "secret1", "warning_email_is_empty"},
                {"not-an-email", "secret1", "secret1", "warning_email_format_error"},
                {"a@example.com", "", "secret1", "warning_password_is_empty"},
                {"a@example.com", "secret1", "secret2", "warning_two_passwords_are_not_same"},
                {"a@example.com", "abc12", "abc12", "warning_password_should_be_longer_than_6"},
        };
        for (String[] f : forms) {
            fill(reg, R.id.et_email, f[0]);
            fill(reg, R.id.et_password, f[1]);
            fill(reg, R.id.et_retype_password, f[2]);
            click(reg, R.id.btn_done);
            assertWarning(reg, f[3]);
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        assertEquals(0, ((ViewAnimator) reg.findViewById(R.id.va_center_area)).getDisplayedChild());
    }

    @Test
    public void registerWarnsOfAnExistingEmail() {
        String email = newEmail();
        StoreServer.addAccount(email, "secret1");
        Register reg = Robolectric.buildActivity(Register.class).setup().get();
        fill(reg, R.id.et_email, email);
        fill(reg, R.id.et_password, "another1");
        fill(reg, R.id.et_retype_password, "another1");
        click(reg, R.id.btn_done);
        waitForWarning(reg, "warning_email_already_exists");
    }

    // ---- job 2: sign in ----

    @Test
    public void signInLogsInAndRemembersTheAccount() {
        String email = newEmail();
        StoreServer.addAccount(email, "secret1");
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        fill(signIn, R.id.et_email, email);
        fill(signIn, R.id.et_password, "secret1");
        ((android.widget.CheckBox) signIn.findViewById(R.id.cb_remember_password)).setChecked(true);
        click(signIn, R.id.btn_sign_in);
        waitFor(signIn::isFinishing);

        assertFalse(SessionManager.needLogin());
        assertFalse(SessionManager.needRegister());
        assertEquals(email, PrefUtil.getAHomeUsername());
        assertEquals("secret1", PrefUtil.getAHomePassword());
        assertTrue(PrefUtil.shouldRememberPassword());
        assertNotEquals("secret1", PrefUtil.sPref.getString(PrefUtil.P_AHOME_PASSWORD, null));
    }

    @Test
    public void signInWarnsOfEmptyFieldsAndWrongCredentials() {
        String email = newEmail();
        StoreServer.addAccount(email, "secret1");
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        click(signIn, R.id.btn_sign_in);
        assertWarning(signIn, "warning_email_is_empty");
        fill(signIn, R.id.et_email, email);
        click(signIn, R.id.btn_sign_in);
        assertWarning(signIn, "warning_password_is_empty");
        fill(signIn, R.id.et_password, "wrong-password");
        click(signIn, R.id.btn_sign_in);
        waitForWarning(signIn, "warning_login_failed");
        assertFalse(signIn.isFinishing());
        assertTrue(SessionManager.needLogin());
    }

    // ---- job 3: categories ----

    @Test
    public void categoriesShowExpandSwitchAndOpenACatalog() {
        DownloadCategory dc = Robolectric.buildActivity(DownloadCategory.class).setup().get();
        ExpandableListView list = dc.getExpandableListView();
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("Abstract (1)", groupText(dc, 0));
        assertEquals("Nature (2)", groupText(dc, 1));

        list.expandGroup(1);
        waitFor(() -> list.getExpandableListAdapter().getChildrenCount(1) == 2);
        assertEquals("Beaches (1)", childText(dc, 1, 0));
        assertEquals("Forests (12)", childText(dc, 1, 1));

        click(dc, R.id.rb_widget_category);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2
                && "Clocks (1)".equals(groupText(dc, 0)));
        assertEquals("Tools (1)", groupText(dc, 1));

        View bar = dc.findViewById(R.id.ll_search_bar);
        click(dc, R.id.btn_switch_search_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(dc.getString(R.string.done), text(dc, R.id.btn_switch_search_bar));
        click(dc, R.id.btn_switch_search_bar);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(dc.getString(R.string.search), text(dc, R.id.btn_switch_search_bar));
    }

    @Test
    public void categoriesRetryAfterAFailure() throws Exception {
        StubServer.stopAll();
        DownloadCategory dc = Robolectric.buildActivity(DownloadCategory.class).setup().get();
        View retry = dc.findViewById(R.id.btn_retry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(dc.getString(R.string.warning_fail_to_get_theme_category), text(dc, R.id.tv_hint));

        StoreServer.start();
        retry.performClick();
        ViewAnimator center = dc.findViewById(R.id.va_center_area);
        waitFor(() -> center.getDisplayedChild() == 1);
        assertEquals(2, dc.getExpandableListView().getExpandableListAdapter().getGroupCount());
    }

    // ---- helpers ----

    private static String newEmail() {
        return "user" + (++sAccounts) + "-" + System.nanoTime() + "@example.com";
    }

    private static String groupText(DownloadCategory dc, int group) {
        return ((TextView) dc.getExpandableListAdapter().getGroupView(group, false, null, dc.getExpandableListView()))
                .getText().toString();
    }

    private static String childText(DownloadCategory dc, int group, int child) {
        return ((TextView) dc.getExpandableListAdapter().getChildView(group, child, false, null, dc.getExpandableListView()))
                .getText().toString();
    }

    private static void fill(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private void assertWarning(Activity a, String name) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(name + " not shown", d != null && d.isShowing());
        assertEquals(a.getString(a.getResources().getIdentifier(name, "string", a.getPackageName())),
                String.valueOf(shadowOf(d).getMessage()));
    }

    private void waitForWarning(Activity a, String name) {
        String want = a.getString(a.getResources().getIdentifier(name, "string", a.getPackageName()));
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && want.equals(String.valueOf(shadowOf(d).getMessage()));
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

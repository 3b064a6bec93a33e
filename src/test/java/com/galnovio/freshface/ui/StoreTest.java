/*
 * Drives the store screens (Register, SignIn, DownloadCategory, ItemCatalog) under Robolectric
 * against StoreServer. Each test fills fields and clicks views, then polls with waitFor until the
 * network work shows up on the UI. setUp starts the server and resets preferences and the session
 * before every test, so tests share only the static account counter and the server's accounts.
 * Moving between screens works by reading the Intent the previous activity started and building
 * the next activity from it. The helpers at the end wrap the repeated steps: finding category rows
 * by label, picking a context-menu entry, and waiting for an alert with a given message before
 * dismissing or confirming it.
 */
package com.galnovio.freshface.ui;

import static com.galnovio.freshface.HomeTestSupport.idle;
import static com.galnovio.freshface.HomeTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.galnovio.freshface.R;
import com.galnovio.freshface.client.SessionManager;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.stubs.StoreServer;
import com.galnovio.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The item store screens, reached as from the console's "Download more", against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Prefixed to every generated email so accounts made in one run stay distinct even if two
     * nanoTime readings match; being static, it keeps counting across tests.
     */
    private static int sAccounts;

    @Before
    public void setUp() throws Exception {
        // Runs before every test because several tests call StubServer.stopAll midway to force
        // failures.
        StoreServer.start();
        // what the console (EasySetup) does first on a fresh process
        PrefUtil.clear();
        PrefUtil.init(RuntimeEnvironment.getApplication());
        // Drops any session an earlier test signed into, so each test starts needing login, as
        // signInWarnsOfEmptyFieldsAndWrongCredentials asserts at its end.
        SessionManager.destroy();
        // Downloads write under the external storage directory, which the download tests then read
        // back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @AfterClass
    public static void stopServer() {
        // Stops the servers once, after every test in the class has run.
        StubServer.stopAll();
    }

    @Test
    public void registerCreatesTheAccountAndLeadsToSignIn() throws Exception {
        // The nanoTime suffix keeps the address new, so the server never answers with the
        // existing-email warning here.
        String email = "new" + System.nanoTime() + "@example.com";
        Register reg = Robolectric.buildActivity(Register.class).setup().get();
        submit(reg, email, "secret1", "secret1");
        // Registration goes over the network, so the test polls until the centre animator flips to
        // child 1, the panel holding tv_hint.
        waitFor(() -> ((ViewAnimator) reg.findViewById(R.id.va_center_area)).getDisplayedChild() == 1);
        assertEquals(reg.getString(R.string.hint_account_registered), text(reg, R.id.tv_hint));
        click(reg, R.id.btn_done);
        // btn_done on the finished panel closes Register and starts SignIn; started() takes that
        // Intent, so SignIn is built from it and its email field arrives filled in.
        assertTrue(reg.isFinishing());
        // the server keeps the password it decrypted: signing in with it works
        SignIn signIn = Robolectric.buildActivity(SignIn.class, started(reg, SignIn.class)).setup().get();
        assertEquals(email, text(signIn, R.id.et_email));
        // A null email keeps the filled-in address; only the password is typed before waiting for
        // SignIn to finish.
        signIn(signIn, null);
    }

    @Test
    public void aNonLatinEmailRegistersAndSignsIn() throws Exception {
        // Non-Latin characters in the local part must survive both the register request and the
        // later sign-in.
        String email = "иван" + System.nanoTime() + "@example.com";
        Register reg = Robolectric.buildActivity(Register.class).setup().get();
        submit(reg, email, "secret1", "secret1");
        waitFor(() -> ((ViewAnimator) reg.findViewById(R.id.va_center_area)).getDisplayedChild() == 1);
        // This SignIn has no starting Intent, so the email is typed explicitly.
        signIn(Robolectric.buildActivity(SignIn.class).setup().get(), email);
    }

    @Test
    public void registerWarnsOfEachBadFormAndOfAnExistingEmail() throws Exception {
        Register reg = Robolectric.buildActivity(Register.class).setup().get();
        // Each submit/dismiss pair checks one rule; dismiss waits for an alert with that exact
        // message, so the test continues only if the expected warning appears.
        submit(reg, "", "secret1", "secret1");
        dismiss(reg, R.string.warning_email_is_empty);
        submit(reg, "not-an-email", "secret1", "secret1");
        dismiss(reg, R.string.warning_email_format_error);
        submit(reg, "a@example.com", "", "secret1");
        dismiss(reg, R.string.warning_password_is_empty);
        submit(reg, "a@example.com", "secret1", "secret2");
        dismiss(reg, R.string.warning_two_passwords_are_not_same);
        // The five-character passwords raise the length warning, while the seven-character
        // "secret1" used elsewhere passes it.
        submit(reg, "a@example.com", "abc12", "abc12");
        dismiss(reg, R.string.warning_password_should_be_longer_than_6);
        // newAccount has already put this address on the server, so the form passes and the
        // refusal comes back from the server.
        submit(reg, newAccount(), "another1", "another1");
        dismiss(reg, R.string.warning_email_already_exists); // 412
        // After every refusal the form stays on child 0, the input panel.
        assertEquals(0, ((ViewAnimator) reg.findViewById(R.id.va_center_area)).getDisplayedChild());
    }

    @Test
    public void signInLogsInAndRemembersTheAccount() throws Exception {
        String email = newAccount();
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        ((CheckBox) signIn.findViewById(R.id.cb_remember_password)).setChecked(true);
        signIn(signIn, email);
        assertFalse(SessionManager.needLogin() || SessionManager.needRegister());
        assertEquals(email, PrefUtil.getAHomeUsername());
        assertEquals("secret1", PrefUtil.getAHomePassword());
        assertTrue(PrefUtil.shouldRememberPassword());
        // The raw stored string differs from "secret1" while getAHomePassword returns "secret1",
        // so the value is stored transformed and turned back on read.
        assertNotEquals("secret1", PrefUtil.sPref.getString(PrefUtil.P_AHOME_PASSWORD, null));
    }

    @Test
    public void signInWarnsOfEmptyFieldsAndWrongCredentials() throws Exception {
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        // With both fields empty, the email warning comes first, so email is checked before
        // password.
        click(signIn, R.id.btn_sign_in);
        dismiss(signIn, R.string.warning_email_is_empty);
        fill(signIn, R.id.et_email, newAccount());
        click(signIn, R.id.btn_sign_in);
        dismiss(signIn, R.string.warning_password_is_empty);
        // The email now names a real account, so the wrong password reaches the server; the screen
        // stays open and the session still needs login.
        fill(signIn, R.id.et_password, "wrong-password");
        click(signIn, R.id.btn_sign_in);
        dismiss(signIn, R.string.warning_login_failed);
        assertFalse(signIn.isFinishing());
        assertTrue(SessionManager.needLogin());
    }

    @Test
    public void categoriesShowExpandSwitchAndToggleTheSearchBar() throws Exception {
        DownloadCategory dc = Robolectric.buildActivity(DownloadCategory.class).setup().get();
        // Group labels carry their item count in parentheses, e.g. "Nature (2)" for a group with
        // two subcategories.
        waitFor(() -> groups(dc) == 2);
        assertEquals("Abstract (1)", group(dc, 0));
        assertEquals("Nature (2)", group(dc, 1));
        // Children load only when a group is expanded, hence the wait on getChildrenCount rather
        // than an immediate read.
        dc.getExpandableListView().expandGroup(1);
        waitFor(() -> dc.getExpandableListAdapter().getChildrenCount(1) == 2);
        assertEquals("Beaches (1)", child(dc, 1, 0));
        assertEquals("Forests (12)", child(dc, 1, 1));

        click(dc, R.id.rb_widget_category);
        // Both modes have two groups, so the wait also checks the first label; the count alone
        // would not show the switch happened.
        waitFor(() -> groups(dc) == 2 && "Clocks (1)".equals(group(dc, 0)));
        assertEquals("Tools (1)", group(dc, 1));

        // The same button shows and hides the search bar; while it is shown its label reads
        // "done".
        click(dc, R.id.btn_switch_search_bar);
        assertEquals(View.VISIBLE, dc.findViewById(R.id.ll_search_bar).getVisibility());
        assertEquals(dc.getString(R.string.done), text(dc, R.id.btn_switch_search_bar));
        click(dc, R.id.btn_switch_search_bar);
        assertEquals(View.GONE, dc.findViewById(R.id.ll_search_bar).getVisibility());
    }

    @Test
    public void categoriesRetryAfterAFailure() throws Exception {
        // Stopping the server before the activity is built makes its first category fetch fail.
        StubServer.stopAll();
        DownloadCategory dc = Robolectric.buildActivity(DownloadCategory.class).setup().get();
        View retry = dc.findViewById(R.id.btn_retry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(dc.getString(R.string.warning_fail_to_get_theme_category), text(dc, R.id.tv_hint));
        StoreServer.start();
        retry.performClick();
        waitFor(() -> groups(dc) == 2);
    }

    @Test
    public void aFailedSubCategoryLoadClosesItsDialogAndOffersRetry() throws Exception {
        DownloadCategory dc = Robolectric.buildActivity(DownloadCategory.class).setup().get();
        waitFor(() -> groups(dc) == 2);
        // Groups are already loaded, so with the server stopped only the subcategory fetch made by
        // the expand fails.
        StubServer.stopAll();
        dc.getExpandableListView().expandGroup(1);
        View retry = dc.findViewById(R.id.btn_retry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // the loading dialog is removed (Robolectric's removeDialog drops it without dismissing it)
        assertNull(shadowOf(dc).getDialogById(shadowOf(dc).getLastShownDialogId()));
        StoreServer.start();
        retry.performClick();
        // Retry brings back the list panel (child 1), and the group must be expanded again so its
        // children are fetched this time.
        waitFor(() -> ((ViewAnimator) dc.findViewById(R.id.va_center_area)).getDisplayedChild() == 1);
        dc.getExpandableListView().expandGroup(1);
        waitFor(() -> dc.getExpandableListAdapter().getChildrenCount(1) == 2);
    }

    @Test
    public void catalogShowsTenItemsAPageWithPricesAndScreenshots() throws Exception {
        // "Forests (12)" at ten items a page gives two pages: ten items on page 1 and 12 − 10 = 2
        // on page 2.
        ItemCatalog ic = openCatalog(false, "Nature", "Forests").get();
        GridView grid = ic.findViewById(R.id.gv_items);
        assertEquals(ic.getString(R.string.theme_catalog), text(ic, R.id.tv_title));
        assertEquals("Nature / Forests", text(ic, R.id.tv_sub_title));
        assertEquals("1/2", text(ic, R.id.tv_page));
        assertEquals(10, grid.getAdapter().getCount());
        assertItem(grid, 0, "Green Forest", "Free");
        assertItem(grid, 1, "Pine", "$1.99");
        // The screenshot is saved to the cache directory in the background; once the file exists,
        // idle lets the loaded image reach the view, replacing the loading drawable.
        waitFor(() -> new File(ic.getCacheDir(), "screenshot1001").exists());
        idle();
        ImageView shot = grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_screenshot);
        assertNotEquals(R.drawable.item_screenshot_loading, shadowOf(shot.getDrawable()).getCreatedFromResId());

        click(ic, R.id.btn_next);
        waitFor(() -> "2/2".equals(text(ic, R.id.tv_page)));
        assertEquals(2, grid.getAdapter().getCount());
        assertItem(grid, 0, "Redwood", "Free");
        // Page 1 is asserted straight after the click's idle, with no waitFor.
        click(ic, R.id.btn_prev);
        assertEquals("1/2", text(ic, R.id.tv_page));
        assertItem(grid, 1, "Pine", "$1.99");
    }

    @Test
    public void downloadingAFreeThemeAppliesIt() throws Exception {
        // Signs in as a fresh account before opening the catalog.
        signIn(Robolectric.buildActivity(SignIn.class).setup().get(), newAccount());
        ItemCatalog ic = openCatalog(false, "Nature", "Forests").get();
        // Grid position 0 is the free "Green Forest", whose menu entry is Download.
        assertEquals(ic.getString(R.string.download), chooseFromMenu(ic, 0));
        answerYes(ic, R.string.warning_confirm_download);
        answerYes(ic, R.string.warning_download_theme_successfully);

        // The saved path is FreshFace/Theme/<category>/<item name> <version>.apk under external
        // storage.
        File file = new File(Environment.getExternalStorageDirectory(), "FreshFace/Theme/Nature/Green Forest 1.0.apk");
        // Read relative to the working directory of the test run; the saved file must match the
        // served bytes exactly.
        byte[] served = Files.readAllBytes(new File("stubs/data/store/files/theme_green.zip").toPath());
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        // The progress dialog ends at the full byte count of the file.
        assertEquals(served.length, progress.getProgress());
        // After the download the theme settings point at the saved file, then AHome is started and
        // the catalog finishes.
        assertEquals(1, PrefUtil.getThemeSource());
        assertEquals(Uri.fromFile(file).toString(), PrefUtil.getThemePackage());
        started(ic, AHome.class);
        assertTrue(ic.isFinishing());
    }

    @Test
    public void downloadingAFreeWidgetOpensThePackageInstaller() throws Exception {
        signIn(Robolectric.buildActivity(SignIn.class).setup().get(), newAccount());
        // The widget flag switches DownloadCategory to widget categories first, and the catalog
        // title changes to match.
        ItemCatalog ic = openCatalog(true, "Clocks", "Analog").get();
        assertEquals(ic.getString(R.string.widget_catalog), text(ic, R.id.tv_title));
        chooseFromMenu(ic, 0);
        answerYes(ic, R.string.warning_confirm_download);
        answerYes(ic, R.string.warning_download_widget_successfully);

        File file = new File(Environment.getExternalStorageDirectory(), "FreshFace/Widget/Clocks/Round Clock 1.0.apk");
        assertTrue(file.exists());
        // Widgets are not applied directly: an ACTION_VIEW Intent with the package-archive type
        // opens the saved file.
        Intent install = shadowOf(ic).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(file), install.getData());
    }

    @Test
    public void purchasingNeedsAnAccountAndPoints() throws Exception {
        ActivityController<ItemCatalog> controller = openCatalog(false, "Nature", "Forests");
        ItemCatalog ic = controller.get();
        // The 1 is the grid position of "Pine" ($1.99); its menu entry is Purchase, which first
        // asks for an account.
        assertEquals(ic.getString(R.string.purchase), chooseFromMenu(ic, 1));
        answerYes(ic, R.string.warning_need_register);
        // Pausing before SignIn and resuming after mirrors leaving the catalog and coming back
        // once signed in.
        controller.pause();
        String email = newAccount();
        signIn(Robolectric.buildActivity(SignIn.class, started(ic, SignIn.class)).setup().get(), email);
        controller.resume();

        chooseFromMenu(ic, 1);
        answerYes(ic, R.string.warning_confirm_purchase);
        // A new account has no points; after crediting 500 the same purchase succeeds and the
        // price column reads "purchased".
        dismiss(ic, R.string.warning_no_enough_points); // 406
        StoreServer.credit(email, 500);
        chooseFromMenu(ic, 1);
        answerYes(ic, R.string.warning_confirm_purchase);
        waitForWarning(ic, R.string.hint_purchased);
        assertItem(ic.findViewById(R.id.gv_items), 1, "Pine", ic.getString(R.string.purchased));
    }

    /** Opens a subcategory's ItemCatalog from DownloadCategory and waits for its first page. */
    private static ActivityController<ItemCatalog> openCatalog(boolean widgets, String category, String subCategory) throws Exception {
        DownloadCategory dc = Robolectric.buildActivity(DownloadCategory.class).setup().get();
        if (widgets) {
            click(dc, R.id.rb_widget_category);
        }
        // The wait checks the first label for the chosen mode, since after a switch the old groups
        // may still be listed.
        waitFor(() -> groups(dc) > 0 && group(dc, 0).startsWith(widgets ? "Clocks" : "Abstract"));
        int g = 0;
        while (!group(dc, g).startsWith(category + " ")) g++;
        ExpandableListView list = dc.getExpandableListView();
        list.expandGroup(g);
        // The lambda below needs an effectively final copy of g.
        int group = g;
        waitFor(() -> dc.getExpandableListAdapter().getChildrenCount(group) > 0);
        int c = 0;
        while (!child(dc, g, c).startsWith(subCategory + " ")) c++;
        // Turns the group/child pair into a flat list position, then subtracts the first visible
        // position to find the row's child view index.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
        ActivityController<ItemCatalog> controller =
                Robolectric.buildActivity(ItemCatalog.class, started(dc, ItemCatalog.class)).setup();
        waitFor(() -> ((ViewAnimator) controller.get().findViewById(R.id.va_center_area)).getDisplayedChild() == 1);
        return controller;
    }

    /** Taps a grid item and picks the one entry of its context menu; returns that entry's title. */
    private static String chooseFromMenu(ItemCatalog ic, int position) {
        GridView grid = ic.findViewById(R.id.gv_items);
        // The grid child index is the position minus the first visible position; the position
        // doubles as the item id.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The title is read before clicking so the caller can check which action the entry was.
        String title = String.valueOf(((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle());
        shadowOf(menu).clickOnItem(0);
        idle();
        return title;
    }

    private static void assertItem(GridView grid, int position, String name, String price) {
        View v = grid.getAdapter().getView(position, null, grid);
        assertEquals(name, ((TextView) v.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(price, ((TextView) v.findViewById(R.id.tv_price)).getText().toString());
    }

    private static Intent started(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String newAccount() {
        // Pre-increment, so the first account is "user1-…".
        String email = "user" + (++sAccounts) + "-" + System.nanoTime() + "@example.com";
        StoreServer.addAccount(email, "secret1");
        return email;
    }

    private static void signIn(SignIn signIn, String email) throws Exception {
        if (email != null) {
            fill(signIn, R.id.et_email, email);
        }
        fill(signIn, R.id.et_password, "secret1");
        click(signIn, R.id.btn_sign_in);
        // Success finishes SignIn; on failure the activity stays open and this wait never
        // succeeds.
        waitFor(signIn::isFinishing);
    }

    private static void submit(Register reg, String email, String password, String retype) {
        fill(reg, R.id.et_email, email);
        fill(reg, R.id.et_password, password);
        fill(reg, R.id.et_retype_password, retype);
        click(reg, R.id.btn_done);
    }

    private static int groups(DownloadCategory dc) {
        return dc.getExpandableListAdapter().getGroupCount();
    }

    private static String group(DownloadCategory dc, int g) {
        // Null convertView and parent make the adapter build a fresh view, assumed to be a
        // TextView.
        return ((TextView) dc.getExpandableListAdapter().getGroupView(g, false, null, null)).getText().toString();
    }

    private static String child(DownloadCategory dc, int g, int c) {
        return ((TextView) dc.getExpandableListAdapter().getChildView(g, c, false, null, null)).getText().toString();
    }

    private static void fill(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // idle runs the tasks the click queued on the main looper, so its direct UI effects are
        // visible on return.
        idle();
    }

    /** Waits for the warning with that text to show. */
    private static AlertDialog waitForWarning(Activity a, int message) throws Exception {
        // The latest alert must be showing and carry this message, so an older dialog or one with
        // other text does not end the wait.
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && a.getString(message).equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void dismiss(Activity a, int message) throws Exception {
        waitForWarning(a, message).dismiss();
    }

    private static void answerYes(Activity a, int message) throws Exception {
        // Presses the positive button, then idle runs the work that press queued.
        waitForWarning(a, message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}

/*
 * Robolectric tests of editing the desktop: each test starts the home screen on the two-app APPS
 * favorites, then drives long presses, drags, dialogs, menus and activity results, and checks both
 * the views on the workspace and the rows saved through AHomeProvider. A drag is started with
 * onLongClick and ended with dropAt, which plays the move and the lift on the drag layer after
 * letting the main looper run frames. Positions come from cellCenter, and saved state is read back
 * with row by item id, so each check covers both the view and the database.
 */
package com.galnovio.freshface.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.view.KeyEvent;

import com.galnovio.freshface.HomeTestSupport;
import com.galnovio.freshface.R;
import com.galnovio.freshface.provider.AHomeProvider;
import com.galnovio.freshface.ui.models.AppWidgetInfo;
import com.galnovio.freshface.ui.models.ApplicationInfo;
import com.galnovio.freshface.ui.models.ItemInfo;
import com.galnovio.freshface.ui.models.UserFolderInfo;
import com.galnovio.freshface.ui.views.CellLayout;
import com.galnovio.freshface.ui.views.DragLayer;
import com.galnovio.freshface.ui.views.DraggableGridView;
import com.galnovio.freshface.ui.views.Workspace;
import com.galnovio.freshface.utils.PrefUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DesktopEditingTest {
    /**
     * Dialer at (0,3) and Camera at (1,3), both on screen 2, which is where the workspace opens;
     * every other cell of that screen is free, so new items land at (0,0).
     */
    private static final String APPS = "<favorites>"
            + "<favorite package=\"com.android.contacts\" class=\"com.android.contacts.DialtactsActivity\" screen=\"2\" x=\"0\" y=\"3\"/>"
            + "<favorite package=\"com.android.camera\" class=\"com.android.camera.Camera\" screen=\"2\" x=\"1\" y=\"3\"/>"
            + "</favorites>";

    /**
     * Matches the ItemInfo tag of each child of the screen's CellLayout against the cell, so every
     * child must carry such a tag; null means the cell is empty.
     */
    private static View itemAt(AHome home, int screen, int cellX, int cellY) {
        CellLayout layout = home.getWorkspace().getScreen(screen);
        for (int i = 0; i < layout.getChildCount(); i++) {
            ItemInfo info = (ItemInfo) layout.getChildAt(i).getTag();
            if (info.cellX == cellX && info.cellY == cellY) {
                return layout.getChildAt(i);
            }
        }
        return null;
    }

    /** Moves the finger of a drag in progress to a point of the drag layer and lifts it. */
    private static void dropAt(AHome home, int x, int y) {
        // Frames run first so the drag started by the long press is in place before the finger
        // moves.
        frames();
        DragLayer layer = (DragLayer) home.findViewById(R.id.dl_draglayer);
        long t = SystemClock.uptimeMillis();
        // The move comes before the lift, at the same point, so the drop target under the finger
        // is updated before the drop is delivered there.
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        HomeTestSupport.idle();
    }

    /** Lets the looper run the frames a real screen would draw. */
    private static void frames() {
        // Advancing the looper's clock by 100 ms also runs delayed tasks and animation frames, not
        // just the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static int[] cellCenter(AHome home, int cellX, int cellY) {
        Workspace ws = home.getWorkspace();
        // Assumes four columns and four rows over the workspace's size: on a 480x640 workspace
        // cell (2,1) gives x = 2*480/4 + 480/8 = 300 and y = 1*640/4 + 640/8 = 240.
        return new int[] { cellX * ws.getWidth() / 4 + ws.getWidth() / 8, cellY * ws.getHeight() / 4 + ws.getHeight() / 8 };
    }

    private static Cursor row(AHome home, int id) {
        // The cursor is moved to its first row without checking the result, so for a deleted item
        // getCount() is 0 and the cursor is not read.
        Cursor c = home.getContentResolver().query(AHomeProvider.CONTENT_URI, null, "_id=" + id, null, null);
        c.moveToFirst();
        return c;
    }

    @Test
    public void moveDragsAnItemToAnotherCellAndSavesIt() throws Exception {
        AHome home = HomeTestSupport.startHome(APPS);
        View phone = itemAt(home, 2, 0, 3);
        ItemInfo info = (ItemInfo) phone.getTag();
        home.onLongClick(phone);
        int[] p = cellCenter(home, 2, 1);
        dropAt(home, p[0], p[1]);
        // Both the item's in-memory cell and its saved row must change, and the same view must now
        // be found at the new cell.
        assertEquals(2, info.cellX);
        assertEquals(1, info.cellY);
        Cursor c = row(home, info.id);
        assertEquals(2, c.getInt(c.getColumnIndex("cellX")));
        assertEquals(1, c.getInt(c.getColumnIndex("cellY")));
        assertEquals(phone, itemAt(home, 2, 2, 1));

        // an occupied cell refuses the drop: the item stays
        home.onLongClick(phone);
        // Cell (1,3) holds the camera, so the drop is refused and the item keeps column 2.
        p = cellCenter(home, 1, 3);
        dropAt(home, p[0], p[1]);
        assertEquals(2, info.cellX);

        // at the desktop's edge the next screen scrolls in, and the item moves there
        home.onLongClick(phone);
        DragLayer layer = (DragLayer) home.findViewById(R.id.dl_draglayer);
        long t = SystemClock.uptimeMillis();
        // Holding the finger two pixels from the drag layer's right edge scrolls the workspace
        // from screen 2 to screen 3 before the drop.
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, layer.getWidth() - 2, 100, 0));
        assertEquals(3, home.getWorkspace().getCurrentScreenIndex());
        p = cellCenter(home, 1, 1);
        dropAt(home, p[0], p[1]);
        c = row(home, info.id);
        assertEquals(3, c.getInt(c.getColumnIndex("screen")));
        assertEquals(phone, itemAt(home, 3, 1, 1));

        // the desktop bound again during a drag ends the drag
        home.onLongClick(phone);
        // Rebinding the desktop while the item is being dragged; the row must still exist after
        // the drop that follows.
        home.onItemsLoaded(true);
        dropAt(home, p[0], p[1]);
        assertEquals(1, row(home, info.id).getCount());
    }

    @Test
    public void dropOnTheDeleteZoneRemovesTheItem() throws Exception {
        AHome home = HomeTestSupport.startHome(APPS);
        View phone = itemAt(home, 2, 0, 3);
        ItemInfo info = (ItemInfo) phone.getTag();
        View zone = home.findViewById(R.id.delete_zone);
        home.onLongClick(phone);
        frames();
        // The delete zone appears only during a drag and is hidden again after the drop.
        assertEquals(View.VISIBLE, zone.getVisibility());
        // The drop point is the zone's horizontal middle, 5 pixels below its top, so it lands
        // inside the zone whatever its height.
        dropAt(home, zone.getWidth() / 2, zone.getTop() + 5);
        assertNull(itemAt(home, 2, 0, 3));
        assertEquals(0, row(home, info.id).getCount());
        assertEquals(View.GONE, zone.getVisibility());
    }

    @Test
    public void addDialogCreatesAFolderInAVacantCellAndAppsDropIntoIt() throws Exception {
        AHome home = HomeTestSupport.startHome(APPS);
        // Long-pressing the screen itself rather than an item opens the add dialog for that
        // screen's free cells.
        home.onLongClick(home.getWorkspace().getScreen(2));
        frames();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The workspace stays locked while the dialog is open and is unlocked once a choice leads
        // to the next dialog.
        assertTrue(home.getWorkspace().isLocked());
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        // The third of the four entries leads to a second dialog, whose first entry makes the
        // folder at the first free cell, (0,0).
        shadowOf(dialog).clickOnItem(2);
        frames();
        assertFalse(home.getWorkspace().isLocked());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        frames();
        View folderView = itemAt(home, 2, 0, 0);
        UserFolderInfo folder = (UserFolderInfo) folderView.getTag();
        // Folders are saved with itemType 2.
        assertEquals(2, row(home, folder.id).getInt(row(home, folder.id).getColumnIndex("itemType")));

        // an app dropped on the folder goes inside
        View camera = itemAt(home, 2, 1, 3);
        home.onLongClick(camera);
        int[] p = cellCenter(home, 0, 0);
        dropAt(home, p[0], p[1]);
        assertNull(itemAt(home, 2, 1, 3));
        // The camera is gone from its cell, and its row's container is now the folder's id, so the
        // move is saved as well as shown.
        ApplicationInfo app = folder.contents.get(0);
        Cursor c = row(home, app.id);
        assertEquals(folder.id, c.getInt(c.getColumnIndex("container_id")));

        // tapping the folder opens it; tapping its app launches it
        folderView.performClick();
        AbsListView content = (AbsListView) home.findViewById(R.id.content);
        // The open folder's window lists exactly the one app, and clicking it launches the camera.
        assertEquals(1, content.getAdapter().getCount());
        content.performItemClick(null, 0, 0);
        assertEquals("com.android.camera.Camera", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Long-presses the app at a position of the open folder's window. */
    private static void dragFromFolder(AHome home, int position) {
        frames();
        AbsListView content = (AbsListView) home.findViewById(R.id.content);
        // The listener is called directly with the child at the position, which exists only after
        // the folder's list has been laid out, hence frames() first.
        content.getOnItemLongClickListener().onItemLongClick(content, content.getChildAt(position), position, position);
    }

    @Test
    public void anAppLeavesItsFolderForTheDesktopOrTheDeleteZone() throws Exception {
        AHome home = HomeTestSupport.startHome(APPS);
        // Passing screen 2's free cells and calling beginAddFolder skips the long press and the
        // first dialog; the folder lands at (0,0).
        home.setAddItemCellInfo(home.getWorkspace().getScreen(2).findAllVacantCells(null));
        home.beginAddFolder();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        View folderView = itemAt(home, 2, 0, 0);
        UserFolderInfo folder = (UserFolderInfo) folderView.getTag();
        // Moves (0,3) then (1,3) onto the folder, so contents end up ordered as Dialer, then
        // Camera.
        for (int x = 0; x < 2; x++) {
            home.onLongClick(itemAt(home, 2, x, 3));
            int[] p = cellCenter(home, 0, 0);
            dropAt(home, p[0], p[1]);
        }
        assertEquals(2, folder.contents.size());
        ApplicationInfo dialer = folder.contents.get(0);
        ApplicationInfo camera = folder.contents.get(1);

        // out to a free cell of the desktop
        folderView.performClick();
        dragFromFolder(home, 0);
        int[] p = cellCenter(home, 2, 2);
        dropAt(home, p[0], p[1]);
        assertEquals(dialer, itemAt(home, 2, 2, 2).getTag());
        Cursor c = row(home, dialer.id);
        // An app taken back to the desktop is saved with container -2, its new cell, and one row
        // fewer inside the folder.
        assertEquals(-2, c.getInt(c.getColumnIndex("container_id")));
        assertEquals(2, c.getInt(c.getColumnIndex("cellX")));
        assertEquals(java.util.Arrays.asList(camera), folder.contents);
        assertEquals(1, home.getContentResolver().query(AHomeProvider.CONTENT_URI, null, "container_id=?",
                new String[] { String.valueOf(folder.id) }, null).getCount());

        // a refused drop (an occupied cell) leaves it in the folder; the delete zone removes it
        folderView.performClick();
        // The same point, cell (2,2), now holds the Dialer, so this drop is refused and the Camera
        // stays in the folder.
        dragFromFolder(home, 0);
        dropAt(home, p[0], p[1]);
        assertEquals(java.util.Arrays.asList(camera), folder.contents);
        folderView.performClick();
        dragFromFolder(home, 0);
        View zone = home.findViewById(R.id.delete_zone);
        dropAt(home, zone.getWidth() / 2, zone.getTop() + 5);
        assertTrue(folder.contents.isEmpty());
        // A drop on the delete zone both empties the folder's list and deletes the app's row.
        assertEquals(0, row(home, camera.id).getCount());
    }

    @Test
    public void menuSearchStartsTheWebSearch() throws Exception {
        AHome home = HomeTestSupport.startHome(APPS);
        Menu menu = new RoboMenu(home);
        home.onPrepareOptionsMenu(menu);
        // Menu items are found by id counted from Menu.FIRST; FIRST + 2 starts the web search.
        home.onOptionsItemSelected(menu.findItem(android.view.Menu.FIRST + 2));
        assertEquals(Intent.ACTION_WEB_SEARCH, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void liveFolderListsTheBookmarksAndOpensOne() throws Exception {
        AHome home = HomeTestSupport.startHome("<favorites><favorite type=\"live_folder\" uri=\"content://browser/bookmarks/all\" "
                + "title_ref=\"live_folder_all_bookmarks\" displayMode=\"list\" screen=\"2\" x=\"0\" y=\"0\"/></favorites>");
        ContentValues v = new ContentValues();
        v.put("title", "Example");
        v.put("url", "http://example.com/");
        home.getContentResolver().insert(Uri.parse("content://browser/bookmarks"), v);
        itemAt(home, 2, 0, 0).performClick();
        ListView content = (ListView) home.findViewById(R.id.content);
        View row = content.getAdapter().getView(0, null, content);
        assertEquals("Example", ((android.widget.TextView) row.findViewById(R.id.name)).getText().toString());
        content.performItemClick(row, 0, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.com/", started.getDataString());
    }

    @Test
    public void homeMenuShowsWhatTheSettingsAllowAndOpensTheConsole() throws Exception {
        AHome home = HomeTestSupport.startHome(APPS);
        PrefUtil.getEditor().putBoolean(PrefUtil.P_SHOW_NOTIFICATIONS_ITEM, false).commit();
        Menu menu = new RoboMenu(home);
        home.onPrepareOptionsMenu(menu);
        // With the notifications setting off, the FIRST + 3 item is left out of the menu and Add
        // stays the first item.
        assertNull(menu.findItem(android.view.Menu.FIRST + 3));
        assertEquals(home.getString(R.string.add), menu.getItem(0).getTitle().toString());
        home.onOptionsItemSelected(menu.findItem(android.view.Menu.FIRST + 6));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(EasySetup.class.getName(), started.getComponent().getClassName());
        // The console activity is started with the extra set to true.
        assertTrue(started.getBooleanExtra("com.galnovio.extra.START_FROM_FRESHFACE", false));
    }

    @Test
    public void theDrawerAddsAppsByDragAndOtherAppsWidgetsByTap() throws Exception {
        AHome home = HomeTestSupport.startHome(APPS);
        ((SlidingDrawer) home.findViewById(R.id.sd_app_drawer)).open();
        frames();
        DraggableGridView grid = (DraggableGridView) home.findViewById(R.id.gv_drawer_content);
        // The template is the drawer's first app; the drag must add a copy and leave the template
        // unsaved, with its id still -1.
        ApplicationInfo template = (ApplicationInfo) grid.getAdapter().getItem(0);
        View first = grid.getChildAt(0);
        // a finger is on the screen
        Object root = home.getWindow().getDecorView().getViewRootImpl();
        // ViewRootImpl is hidden API, so its touch mode is turned on by reflection; the grid is
        // then in touch mode when its long click is called.
        java.lang.reflect.Method touch = root.getClass().getDeclaredMethod("ensureTouchModeLocally", boolean.class);
        touch.setAccessible(true);
        touch.invoke(root, true);
        frames();
        grid.onItemLongClick(grid, first, 0, 0);
        // Cell (3,0) of screen 2 is free, so the dragged app lands there with a row of its own.
        int[] p = cellCenter(home, 3, 0);
        dropAt(home, p[0], p[1]);
        ApplicationInfo added = (ApplicationInfo) itemAt(home, 2, 3, 0).getTag();
        assertEquals(template.title, added.title);
        assertEquals(-1, template.id);
        assertEquals(1, row(home, added.id).getCount());

        // the right panel lists the widgets; tapping another app's widget binds and saves it
        PrefUtil.getEditor().putString(PrefUtil.P_RIGHT_DRAWER_SHORTCUT, "0").commit();
        ((SlidingDrawer) home.findViewById(R.id.sd_app_drawer)).open();
        home.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int notes = -1;
        // The last item titled Notes is used; notes stays -1 when none is listed.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("Notes".equals(String.valueOf(((ItemInfo) grid.getAdapter().getItem(i)).title))) {
                notes = i;
            }
        }
        grid.performItemClick(null, notes, notes);
        // The first desktop widget is saved with subType 8 and the same appWidgetId as in memory,
        // and its host view sits on the current screen.
        AppWidgetInfo widget = AHome.getModel().getDesktopAppWidgets().get(0);
        Cursor c = row(home, widget.id);
        assertEquals(8, c.getInt(c.getColumnIndex("subType")));
        assertEquals(widget.appWidgetId, c.getInt(c.getColumnIndex("appWidgetId")));
        assertTrue(widget.hostView.getParent() == home.getWorkspace().getCurrentScreen());
        // A second tap on the same widget must bind a new widget id rather than reuse the first
        // one.
        grid.performItemClick(null, notes, notes);
        assertNotEquals(widget.appWidgetId, AHome.getModel().getDesktopAppWidgets().get(1).appWidgetId);
    }

    @Test
    public void addShortcutPlacesTheAppThePickerReturns() throws Exception {
        AHome home = HomeTestSupport.startHome(APPS);
        home.setAddItemCellInfo(home.getWorkspace().getScreen(2).findAllVacantCells(null));
        home.beginAddShortcut();
        // The first result request is an activity picker; answering with the applications group
        // name makes the home screen ask for an app next.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        shadowOf(home).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, home.getString(R.string.group_applications)));
        Intent pickApp = shadowOf(home).getNextStartedActivityForResult().intent;
        // The second answer names the Gmail activity, which is then placed at the first free cell,
        // (0,0).
        shadowOf(home).receiveResult(pickApp, android.app.Activity.RESULT_OK,
                new Intent().setClassName("com.google.android.gm", "com.google.android.gm.ConversationListActivityGmail"));
        View gmail = itemAt(home, 2, 0, 0);
        assertEquals("Gmail", String.valueOf(((ItemInfo) gmail.getTag()).title));
    }

    @Test
    public void addWidgetListsBuiltInAndOtherAppsWidgetsAndPlacesThePick() throws Exception {
        AHome home = HomeTestSupport.startHome(APPS);
        home.setAddItemCellInfo(home.getWorkspace().getScreen(2).findAllVacantCells(null));
        home.beginAddWidget();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListAdapter list = dialog.getListView().getAdapter();
        int clock = -1;
        boolean notes = false;
        for (int i = 0; i < list.getCount(); i++) {
            Object w = list.getItem(i);
            // Picks an entry whose class is exactly Widget with subType 0; if several match, the
            // last one is kept.
            clock = w.getClass() == com.galnovio.freshface.ui.models.Widget.class && ((ItemInfo) w).subType == 0 ? i : clock;
            // Other apps' widgets are in the same list, shown by an entry titled Notes.
            notes |= "Notes".equals(String.valueOf(((ItemInfo) w).title));
        }
        assertTrue(notes);
        shadowOf(dialog).clickOnItem(clock);
        View view = itemAt(home, 2, 0, 0);
        // The picked built-in widget sits at (0,0) with subType 0 and has a saved row.
        assertEquals(0, ((ItemInfo) view.getTag()).subType);
        assertEquals(1, row(home, ((ItemInfo) view.getTag()).id).getCount());
    }
}

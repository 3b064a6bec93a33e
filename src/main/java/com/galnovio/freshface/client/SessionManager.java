/*
 * Keeps one process-wide AHomeClient in static fields. The client is created on demand with the
 * anonymous username and the stored user agent, and one listener at a time receives its callbacks.
 * Callers switch listeners with redirect, set credentials, and log in or register through it; each
 * catalog query records its kind and arguments so restartLastOp can send it again. A purchase
 * first goes through loginCheck, which cancels the current listener's requests and, when there is
 * no session id, starts a login and records the purchase instead of sending it. destroy drops the
 * client and the saved category and item ids, while semiDestory detaches the listener but keeps
 * the client.
 */
package com.galnovio.freshface.client;

import android.text.TextUtils;

public class SessionManager {

    /**
     * Shared by every static method; null until init runs, and null again after destroy.
     */
    private static AHomeClient client;
    /**
     * Millisecond timestamp from setLastLoginTime; it stays 0 until first set, so isNeedRelogin
     * reports true before any login is recorded.
     */
    private static long lastLoginTime;

    private static String userAgent;

    public static void setLastLoginTime() {
        lastLoginTime = System.currentTimeMillis();
    }

    public static boolean isNeedRelogin() {
        // TIME_OUT is 30 * 60 * 1000 = 1,800,000 ms, so with lastLoginTime at 1,000,000 this turns
        // true once the clock passes 2,800,000.
        return (System.currentTimeMillis() - lastLoginTime) > TIME_OUT;
    }

    private static void init() {
        // The current userAgent is copied into the new client, so setUserAgent must run before the
        // first init to take effect; a later change only reaches a client built after destroy.
        client = new AHomeClient();
        client.setUsername("anonymous");
        client.setPassword("galnovio");
        client.setUserAgent(userAgent);
    }

    public static void destroy() {
        if (client != null) {
            // The current listener's pending requests are cancelled before it is detached.
            client.cancel(client.getListener());
            client.setListener(null);
            // With the client gone, the next call that needs one builds a fresh anonymous client;
            // lastOp and the arg fields are kept, and only the saved category and item ids are
            // cleared.
            client = null;
        }
        lastCategory = null;
        lastItemIds = null;
    }

    public static void semiDestory() {
        if (client != null) {
            client.cancel(client.getListener());
            // The client keeps its username, password and session id for later calls.
            client.setListener(null);
            // We still hold the value of client.
        }
        lastCategory = null;
        lastItemIds = null;
    }

    public static void updateCredential(String username, String password) {
        if (client == null) {
            init();
        }
        client.setUsername(username);
        client.setPassword(password);
        // Only the credentials and the session are changed here; no login starts until login or
        // loginCheck is called.
        client.clearSession();
    }

    public static void redirect(AHomeClientListener listener) {
        if (client == null) {
            init();
        }
        // Only a different listener causes a switch, which cancels the old listener's requests;
        // passing the same listener leaves its requests running.
        if (client.getListener() != listener) {
            client.cancel(client.getListener());
            client.setListener(listener);
        }
    }

    public static boolean needLogin() {
        // A null or empty session id counts as not logged in.
        return (client == null || TextUtils.isEmpty(client.getSessionId()));
    }

    public static boolean needRegister() {
        // Still having the anonymous username set in init means no other account has been
        // supplied.
        return (client == null || "anonymous".equals(client.getUsername()));
    }

    public static AHomeClient getClient() {
        if (client == null) {
            init();
        }
        return client;
    }

    public static void login() {
        if (client == null) {
            init();
        }
        client.cancel(client.getListener());
        client.login();
    }

    public static void register(String username, String password, String email) {
        if (client == null) {
            init();
        }
        client.cancel(client.getListener());
        client.register(username, password, email);
    }

    /**
     * Returns true when a session id exists and the caller may send its request now; otherwise it
     * starts a login and returns false so the caller holds the request back. In both cases the
     * current listener's pending requests are cancelled first.
     */
    private static boolean loginCheck() {
        if (client == null) {
            init();
        }
        client.cancel(client.getListener());
        if (needLogin()) {
            client.login();
            return false;
        }
        return true;
    }

    /**
     * Thirty minutes in milliseconds, the time isNeedRelogin allows after setLastLoginTime.
     */
    private static final long TIME_OUT = 30 * 60 * 1000;
    /**
     * Codes for lastOp; its default 0 matches none of them, so restartLastOp does nothing until a
     * request is recorded.
     */
    private static final int QUERY_CATEGORIES = 0x4;
    private static final int QUERY_SUBCATEGORIES = 0x5;
    private static final int QUERY_ITEM_LIST = 0x6;
    private static final int PURCHASE_ITEM = 0x7;

    private static int lastOp;

    /**
     * The meaning of these slots depends on lastOp: localVersion and type for the two category
     * queries, and pageIndex, pageSize and sortBy for item lists.
     */
    private static int arg1;
    private static int arg2;
    private static int arg3;
    private static boolean ascend;
    /**
     * Holds a Category for QUERY_SUBCATEGORIES and a SubCategory for the item list and purchase;
     * restartLastOp casts it according to lastOp.
     */
    private static Object lastCategory;
    private static Object lastItemIds;

    /**
     * Unlike the methods above, the query methods use client without init, so a client must
     * already exist from getClient, redirect, login or a similar call.
     */
    public static void getCategory(int localVersion, int type) {
        // The request is recorded before it is sent, so restartLastOp can repeat it.
        lastOp = QUERY_CATEGORIES;
        arg1 = localVersion;
        arg2 = type;
        client.getCategory(localVersion, type);
        return;
    }

    public static void getSubCategory(int localVersion, int type,
            Category category) {
        lastOp = QUERY_SUBCATEGORIES;
        arg1 = localVersion;
        arg2 = type;
        lastCategory = category;
        client.getSubCategory(localVersion, type, category);
        return;
    }

    public static void getPurchasableItems(SubCategory subCategory,
            int pageIndex, int pageSize, int sortBy, boolean ascend) {
        lastOp = QUERY_ITEM_LIST;
        lastCategory = subCategory;
        arg1 = pageIndex;
        arg2 = pageSize;
        arg3 = sortBy;
        SessionManager.ascend = ascend;
        client.getPurchasableItems(subCategory, pageIndex, pageSize, sortBy,
                ascend);
        return;
    }

    public static void purchaseItems(SubCategory subCategory, int[] itemIds) {
        // When logged in, the purchase is sent at once and lastOp keeps its earlier value;
        // otherwise loginCheck has started a login and the purchase is stored for restartLastOp.
        if (loginCheck()) {
            client.purchaseItems(subCategory, itemIds);
        } else {
            lastOp = PURCHASE_ITEM;
            lastCategory = subCategory;
            lastItemIds = itemIds;
        }
    }

    /**
     * Reissues the last recorded request with its stored arguments. A PURCHASE_ITEM replay goes
     * through loginCheck again and is replayed once: it stays recorded only if it is held back again.
     */
    public static void restartLastOp() {
        switch (lastOp) {
        case QUERY_CATEGORIES:
            getCategory(arg1, arg2);
            break;
        case QUERY_SUBCATEGORIES:
            getSubCategory(arg1, arg2, (Category) lastCategory);
            break;
        case QUERY_ITEM_LIST:
            getPurchasableItems((SubCategory) lastCategory, arg1, arg2, arg3,
                    ascend);
            break;
        case PURCHASE_ITEM:
            lastOp = 0;
            purchaseItems((SubCategory) lastCategory, (int[]) lastItemIds);
            break;
        default:
            break;
        }
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String userAgent) {
        SessionManager.userAgent = userAgent;
    }

}

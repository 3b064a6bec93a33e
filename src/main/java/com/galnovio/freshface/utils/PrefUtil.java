/*
 * Wraps the app's default SharedPreferences in static getters and setters keyed by the P_
 * constants, after init(Context) has bound the store once. Each preference accessor checks sPref
 * first; before init or after clear() it logs an error and returns a built-in fallback, and
 * setters only log. Account credentials pass through encrypt and decrypt, so only Base64 text
 * reaches the store, and restoreDefault wipes every key but writes them back. Theme writes also
 * update an old/new pair of static fields, which isThemeChanged compares and clearThemeChange
 * aligns, so a caller can detect a theme switch since it last acknowledged one.
 */
package com.galnovio.freshface.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.galnovio.freshface.Constants;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class PrefUtil {
    /**
     * The screen count is kept as a string under this key, so getScreenCount and setScreenCount
     * convert between text and int on every access.
     */
    public static final String P_SCREEN_COUNT = "pref.screen.count";
    
    public static final String P_THEME_EXTERNAL_STORAGE_ROOT = "pref.theme.external.storage.root";
    
    /**
     * Username and password are stored only in the Base64 form made by encrypt; text written here
     * by other means is passed through decrypt on read and may come back as the empty string.
     */
    public static final String P_AHOME_USERNAME = "pref.ahome.username";
    public static final String P_AHOME_PASSWORD = "pref.ahome.password";
    public static final String P_REMEMBER_PASSWORD = "pref.remember.password";
    public static final String P_AHOME_DISABLED = "pref.ahome.disabled";
    public static final String P_AHOME_CONSOLE_VISITED = "pref.ahome.console.visited";
    public static final String P_REMIND_THIRD_PARTY_SITE = "pref.remind.third.party.site";
    public static final String P_USE_TEXTURE_BACKGROUND = "pref.use.texture.background";
    public static final String P_APPLY_THEME_WALLPAPER = "pref.apply.theme.wallpaper";
    
    public static final String P_SHOW_DOCK = "pref.show.dock";
    public static final String P_SHOW_IMPORT_EXPORT = "pref.show.import.export";
    public static final String P_SHOW_AHOME_CONSOLE = "pref.show.ahome.console";
    public static final String P_SHOW_ADD_ITEM = "pref.show.add.item";
    public static final String P_SHOW_WALLPAPER_ITEM = "pref.show.wallpaper.item";
    public static final String P_SHOW_SEARCH_ITEM = "pref.show.search.item";
    public static final String P_SHOW_NOTIFICATIONS_ITEM = "pref.show.notifications.item";
    public static final String P_SHOW_SYSTEM_SETTINGS_ITEM = "pref.show.system.settins.item";
    public static final String P_AUTO_CLEAR_ICON = "pref.auto.clear.icon";
    
    /**
     * Font size keys hold strings while font source keys hold ints; SharedPreferences throws
     * ClassCastException when a key is read with the other type's getter, so writers must keep
     * these types.
     */
    public static final String P_DESKTOP_ICON_LABEL_FONT_SOURCE = "pref.desktop.icon.label.font.source";
    public static final String P_DESKTOP_ICON_LABEL_FONT_PACKAGE = "pref.desktop.icon.label.font.package";
    public static final String P_DESKTOP_ICON_LABEL_FONT_PATH = "pref.desktop.icon.label.font.path";
    public static final String P_DESKTOP_ICON_LABEL_FONT_SIZE = "pref.desktop.icon.label.font.size";
    public static final String P_DRAWER_ICON_LABEL_FONT_SOURCE = "pref.drawer.icon.label.font.source";
    public static final String P_DRAWER_ICON_LABEL_FONT_PACKAGE = "pref.drawer.icon.label.font.package";
    public static final String P_DRAWER_ICON_LABEL_FONT_PATH = "pref.drawer.icon.label.font.path";
    public static final String P_DRAWER_ICON_LABEL_FONT_SIZE = "pref.drawer.icon.label.font.size";
    
    /**
     * Color keys hold ints; their defaults appear as literals both in the getters and in
     * restoreDefaultDesktopFontColor and restoreDefaultDrawerFontColor, and these copies must stay
     * in step.
     */
    public static final String P_DESKTOP_ICON_BUBBLE_COLOR = "pref.icon.bubble.color";
    public static final String P_DESKTOP_ICON_LABEL_COLOR = "pref.icon.label.color";
    public static final String P_DESKTOP_ICON_FOCUS_COLOR = "pref.desktop.icon.focus.color";
    public static final String P_DRAWER_ICON_LABEL_COLOR = "pref.drawer.icon.label.color";
    public static final String P_DRAWER_ICON_FOCUS_COLOR = "pref.drawer.icon.focus.color";
    public static final String P_DRAWER_BACKGROUND_COLOR = "pref.drawer.background.color";
    
    public static final String P_DEFAULT_ESPN_WIDGET_HEIGHT = "pref.default.epsn.widget.height";
    public static final String P_DEFAULT_RSS_READER_WIDGET_HEIGHT = "pref.default.rss.reader.widget.height";
    public static final String P_DEFAULT_STOCK_WIDGET_HEIGHT = "pref.default.stock.widget.height";
    
    public static final String P_THEME_SOURCE = "pref.theme.source";
    public static final String P_THEME_PACKAGE = "pref.theme.package";
    public static final String P_SHOW_DOCK_BACKGROUND = "pref.show.dock.background";
    public static final String P_WALLPAPER_SCROLLING = "pref.wallpaper.scrolling";
    
    /**
     * Each drawer shortcut key stores a drawer content code as a string; the same key feeds both
     * the show check and the content getter for its side.
     */
    public static final String P_LEFT_DRAWER_SHORTCUT = "pref.left.drawer.shortcut";
    public static final String P_RIGHT_DRAWER_SHORTCUT = "pref.right.drawer.shortcut";

    public static final String P_ENABLE_WORLDTOUR = "pref.enable.worldtour";
    
    public static final String P_FRESHFACE_VERSION = "pref.freshface.version";
    
    public static final String P_MAX_SCREEN = "pref.max.screen";
    
    /**
     * A screen's name lives under this prefix plus its zero-based index, one key per screen.
     */
    public static final String P_SCREEN_NAME_PREFIX = "pref.screen.name.";
    /**
     * Returned by getMaxScreen both before init and when the key was never written.
     */
    public static final int DEFAULT_MAX_SCREEN = 9;
    public static final String P_SCREEN_INDICATOR = "pref.screen.indicator";
    
    /**
     * Null until init runs and again after clear; the preference accessors test it before every
     * use. Being public, it can also be read directly from outside this class.
     */
    public static SharedPreferences sPref = null;
    
    /**
     * Set once by init; while it is non-null, further init calls do nothing.
     */
    private static Context sContext = null;
    /**
     * Input to the double MD5 key derivation in encrypt and decrypt; if it changes, credentials
     * written under the earlier value no longer decrypt to their original text.
     */
    private static String CRYPT_KEYS = "CRYPT_KEY_PLACEHOLDER";

    /**
     * Theme snapshot: the old pair holds what init or the last clearThemeChange acknowledged, the
     * new pair holds the latest theme written through this class, and isThemeChanged compares the
     * two.
     */
    private static String sOldThemePackage = null;
    private static String sNewThemePackage = null;
    private static int sOldThemeSource = 0;
    private static int sNewThemeSource = 0;
    
    /**
     * Binds the store only on the first call; later calls, even with another Context, are ignored
     * until clear runs.
     */
    public static void init(Context context) {
        if (sContext == null) {
            sContext = context;
            sPref = PreferenceManager.getDefaultSharedPreferences(sContext);
            // sPref must already be assigned here, or these getters would log and return null and
            // 0 instead of the stored theme. Copying old into new makes isThemeChanged return
            // false straight after init.
            sOldThemePackage = PrefUtil.getThemePackage();
            sOldThemeSource = PrefUtil.getThemeSource();
            sNewThemePackage = sOldThemePackage;
            sNewThemeSource = sOldThemeSource;
        }
    }
    
    /**
     * Returns the class to its uninitialized state so that the next init can bind again; until
     * then getters return their fallbacks and setters only log.
     */
    public static void clear() {
        sContext = null;
        sPref = null;
        sOldThemePackage = null;
        sNewThemePackage = null;
        sOldThemeSource = 0;
        sNewThemeSource = 0;
    }
    
    /**
     * Gives callers a raw editor for keys these methods do not cover; it is null before init, and
     * the caller must commit it itself.
     */
    public static Editor getEditor() {
        return sPref==null ? null : sPref.edit();
    }
    
    public static void restoreDefault() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        // Keep the stored account across the reset
        String name = getAHomeUsername();
        // Both values are read as decrypted text before the wipe, and setAHomeUsernamePassword
        // encrypts them again. With no username stored, getAHomeUsername yields "anonymous", and
        // that text is what gets written back; an empty password is skipped.
        String password = getAHomePassword();
        Editor editor = sPref.edit();
        // Clearing and committing removes every key, including theme and screen names, so all
        // getters fall back to defaults afterwards. The static theme snapshot is not touched, so
        // isThemeChanged does not report the reset.
        editor.clear();
        editor.commit();
        setAHomeUsernamePassword(name, password);
    }
    
    public static int getScreenCount() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return 5;
        } else {
            // Example: a stored "7" gives 7; 5 serves both as the default string for a missing key
            // and as the fallback passed to Utilities.getInt.
            return Utilities.getInt(sPref.getString(P_SCREEN_COUNT, "5"), 5); //$NON-NLS-1$
        }
    }
    
    public static void setScreenCount(int screenCount) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        // Written with putString to match the getString in getScreenCount; putInt here would make
        // that getter throw ClassCastException.
        editor.putString(P_SCREEN_COUNT, String.valueOf(screenCount));
        editor.commit();
    }
    
    // Values are stored Base64-encoded, encrypted with a key made from a double MD5 hash
    private static String decrypt(String value) {
        // Each failure maps to the empty string: empty or null input here, a null from Base64
        // decoding below, or a null from Crypter.
        if (TextUtils.isEmpty(value)) {
            return ""; //$NON-NLS-1$
        }
        byte[] bytes = Base64.decodeBase64(Utilities.getUTF8Bytes(value));
        if (bytes == null) {
            return ""; //$NON-NLS-1$
        }
       
        Crypter crypter = new Crypter();
        // The key is MD5 applied twice to the key string's bytes, giving 16 bytes; encrypt derives
        // it the same way, and the two derivations must match for stored values to round-trip.
        // getBytes() uses the platform default charset.
        bytes = crypter.decrypt(bytes, DigestUtils.md5(DigestUtils.md5(CRYPT_KEYS.getBytes())));
        if (bytes == null) {
            return ""; //$NON-NLS-1$
        }
        return Utilities.getUTF8String(bytes);
    }
    
    /**
     * Null passes through as null; other text goes to UTF-8 bytes, through Crypter, into Base64,
     * and back to a String so it can be stored with putString.
     */
    private static String encrypt(String value) {
        if (value == null) {
            return null;
        }
        byte[] bytes = Utilities.getUTF8Bytes(value);
       
        Crypter crypt = new Crypter();
        return Utilities.getUTF8String(Base64.encodeBase64(crypt.encrypt(bytes, DigestUtils
                .md5(DigestUtils.md5(CRYPT_KEYS.getBytes())))));
    }
    public static String getAHomeUsername() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return "anonymous"; //$NON-NLS-1$
        } else {
            // The missing-key case is tested before decrypt, so an account never saved reads as
            // "anonymous", while a stored value that fails to decrypt reads as the empty string.
            String result = sPref.getString(P_AHOME_USERNAME, null);
            if (result == null) {
                return "anonymous"; //$NON-NLS-1$
            } else {
                return decrypt(result);
            }
        }
    }
    
    public static String getAHomePassword() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return ""; //$NON-NLS-1$
        } else {
            // Same shape as getAHomeUsername, except that a missing key and a failed decrypt both
            // give the empty string.
            String result = sPref.getString(P_AHOME_PASSWORD, null);
            if (result == null) {
                return ""; //$NON-NLS-1$
            } else {
                return decrypt(result);
            }
        }
    }
    
    /**
     * Empty or null arguments are skipped rather than written, so one credential can be updated
     * while the other is kept, but neither can be erased here; both writes share one commit.
     */
    public static void setAHomeUsernamePassword(String username, String password) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        
        if (!TextUtils.isEmpty(username)) {
            editor.putString(P_AHOME_USERNAME, encrypt(username));
        }
        if (!TextUtils.isEmpty(password)) {
            editor.putString(P_AHOME_PASSWORD, encrypt(password));
        }
        editor.commit();
    }
    
    public static String getThemeExternalStorageRoot() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return "FreshFace/Theme"; //$NON-NLS-1$
        }
        // The default is a relative path with no leading separator.
        return sPref.getString(P_THEME_EXTERNAL_STORAGE_ROOT, "FreshFace/Theme"); //$NON-NLS-1$
    }
    
    public static boolean shouldRememberPassword() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return false;
        }
        // Boolean getters return the same value before init as for an unset key; defaults differ
        // by key, false here.
        return sPref.getBoolean(P_REMEMBER_PASSWORD, false);
    }
    
    public static void setRememberPassword(boolean value) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        editor.putBoolean(P_REMEMBER_PASSWORD, value);
        editor.commit();
    }
    
    public static boolean shouldEnableWorldTour() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return false;
        }
        return sPref.getBoolean(P_ENABLE_WORLDTOUR, false);
    }
    
    public static void setEnableWorldTour(boolean value) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        editor.putBoolean(P_ENABLE_WORLDTOUR, value);
        editor.commit();
    }
    
    public static boolean isAHomeDisabled() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            // Defaults to true, so this reads as disabled both before init and until false has
            // been stored.
            return true;
        }
        return sPref.getBoolean(P_AHOME_DISABLED, true);
    }
    
    public static void setAHomeDisabled(boolean disabled) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        editor.putBoolean(P_AHOME_DISABLED, disabled);
        editor.commit();
    }
    
    public static boolean isAHomeConsoleVisited() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return false;
        }
        // Defaults to false until setAHomeConsoleVisited stores true.
        return sPref.getBoolean(P_AHOME_CONSOLE_VISITED, false);
    }
    
    public static void setAHomeConsoleVisited(boolean visited) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        editor.putBoolean(P_AHOME_CONSOLE_VISITED, visited);
        editor.commit();
    }
    
    public static void setRemindThirdPartySite(boolean remind) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        editor.putBoolean(P_REMIND_THIRD_PARTY_SITE, remind);
        editor.commit();
    }
    
    public static boolean shouldRemindThirdPartySite() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return true;
        }
        // Defaults to true until setRemindThirdPartySite stores false.
        return sPref.getBoolean(P_REMIND_THIRD_PARTY_SITE, true);
    }
    
    public static boolean shouldUseTextureBackground() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return true;
        }
        return sPref.getBoolean(P_USE_TEXTURE_BACKGROUND, true);
    }
    
    public static boolean shouldApplyThemeWallpaper() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return true;
        }
        return sPref.getBoolean(P_APPLY_THEME_WALLPAPER, true);
    }
    
    /**
     * Font source is read as an int with default 0, the same value restoreDefaultDrawerFontColor
     * writes back.
     */
    public static int getDrawerIconLabelFontSource() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return 0;
        }
        return sPref.getInt(P_DRAWER_ICON_LABEL_FONT_SOURCE, 0);
    }
    
    public static int getDesktopIconLabelFontSource() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return 0;
        }
        return sPref.getInt(P_DESKTOP_ICON_LABEL_FONT_SOURCE, 0);
    }
    
    /**
     * Returns null when never set but the empty string after restoreDefaultDrawerFontColor, so
     * callers checking for a chosen font must treat both as none.
     */
    public static String getDrawerIconLabelFontPackage() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return null;
        }
        return sPref.getString(P_DRAWER_ICON_LABEL_FONT_PACKAGE, null);
    }
    
    public static String getDrawerIconLabelFontPath() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return null;
        }
        return sPref.getString(P_DRAWER_ICON_LABEL_FONT_PATH, null);
    }
    
    /**
     * Same null-versus-empty behaviour as the drawer font package, via
     * restoreDefaultDesktopFontColor.
     */
    public static String getDesktopIconLabelFontPackage() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return null;
        }
        return sPref.getString(P_DESKTOP_ICON_LABEL_FONT_PACKAGE, null);
    }
    
    public static String getDesktopIconLabelFontPath() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return null;
        }
        return sPref.getString(P_DESKTOP_ICON_LABEL_FONT_PATH, null);
    }
    
    public static int getDesktopIconLabelFontSize() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return 14;
        } else {
            // Read as a string; example: a stored "18" gives 18, and 14 is passed to
            // Utilities.getInt as its fallback.
            return Utilities.getInt(sPref.getString(P_DESKTOP_ICON_LABEL_FONT_SIZE, "14"), 14); //$NON-NLS-1$
        }
    }
    
    public static int getDrawerIconLabelFontSize() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return 14;
        } else {
            // Drawer counterpart of getDesktopIconLabelFontSize with the same default of 14.
            return Utilities.getInt(sPref.getString(P_DRAWER_ICON_LABEL_FONT_SIZE, "14"), 14); //$NON-NLS-1$
        }
    }
    
    public static boolean shouldShowImportExport() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return true;
        }
        return sPref.getBoolean(P_SHOW_IMPORT_EXPORT, true);
    }
    
    public static int getDesktopIconBubbleColor() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            // Colors are packed ARGB ints, as Android color APIs use; this literal must match the
            // one restoreDefaultDesktopFontColor writes.
            return 0xB2191919;
        }
        return sPref.getInt(P_DESKTOP_ICON_BUBBLE_COLOR, 0xB2191919);
    }
    
    public static int getDesktopIconLabelColor() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return 0xFFFFFFFF;
        }
        return sPref.getInt(P_DESKTOP_ICON_LABEL_COLOR, 0xFFFFFFFF);
    }
    
    public static int getDesktopIconFocusColor() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return 0xEB191919;
        }
        return sPref.getInt(P_DESKTOP_ICON_FOCUS_COLOR, 0xEB191919);
    }

    public static int getDrawerIconLabelColor() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return 0xFFFFFFFF;
        }
        return sPref.getInt(P_DRAWER_ICON_LABEL_COLOR, 0xFFFFFFFF);
    }
    
    public static int getDrawerIconFocusColor() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return 0xEB987543;
        }
        // The drawer focus default differs from the desktop focus default, and
        // restoreDefaultDrawerFontColor does not write this key.
        return sPref.getInt(P_DRAWER_ICON_FOCUS_COLOR, 0xEB987543);
    }
    
    public static boolean shouldShowAHomeConsole() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return true;
        }
        return sPref.getBoolean(P_SHOW_AHOME_CONSOLE, true);
    }
    
    public static boolean shouldShowAddItem() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return true;
        }
        return sPref.getBoolean(P_SHOW_ADD_ITEM, true);
    }

    public static boolean shouldShowWallpaperItem() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return true;
        }
        return sPref.getBoolean(P_SHOW_WALLPAPER_ITEM, true);
    }
    
    public static boolean shouldShowSearchItem() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return true;
        }
        return sPref.getBoolean(P_SHOW_SEARCH_ITEM, true);
    }
    
    public static boolean shouldShowNotificationsItem() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return true;
        }
        return sPref.getBoolean(P_SHOW_NOTIFICATIONS_ITEM, true);
    }
    
    public static boolean shouldShowSystemSettingsItem() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return true;
        }
        return sPref.getBoolean(P_SHOW_SYSTEM_SETTINGS_ITEM, true);
    }
    
    public static boolean shouldAutoClearIcon() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return true;
        }
        return sPref.getBoolean(P_AUTO_CLEAR_ICON, true);
    }
    
    public static int getDrawerBackgroundColor() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return 0xEB191919;
        }
        // Same literal as restoreDefaultDrawerFontColor writes for the drawer background.
        return sPref.getInt(P_DRAWER_BACKGROUND_COLOR, 0xEB191919);
    }

    /**
     * Widget heights are plain ints: 3 by default here and for the RSS reader, 2 for the stock
     * widget.
     */
    public static int getDefaultESPNWidgetHeight() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return 3;
        }
        return sPref.getInt(P_DEFAULT_ESPN_WIDGET_HEIGHT, 3);
    }
    
    /**
     * Stores any int given; no range is checked on the height setters.
     */
    public static void setDefaultESPNWidgetHeight(int height) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        editor.putInt(P_DEFAULT_ESPN_WIDGET_HEIGHT, height);
        editor.commit();
    }
    
    public static int getDefaultRSSReaderWidgetHeight() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return 3;
        }
        return sPref.getInt(P_DEFAULT_RSS_READER_WIDGET_HEIGHT, 3);
    }
    
    public static void setDefaultRSSReaderWidgetHeight(int height) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        editor.putInt(P_DEFAULT_RSS_READER_WIDGET_HEIGHT, height);
        editor.commit();
    }
    
    public static int getDefaultStockWidgetHeight() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return 2;
        }
        return sPref.getInt(P_DEFAULT_STOCK_WIDGET_HEIGHT, 2);
    }
    
    public static void setDefaultStockWidgetHeight(int height) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        editor.putInt(P_DEFAULT_STOCK_WIDGET_HEIGHT, height);
        editor.commit();
    }
    
    public static boolean shouldShowDock() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return false;
        }
        // The dock defaults to hidden, while its background defaults to shown.
        return sPref.getBoolean(P_SHOW_DOCK, false);
    }
    
    public static int getThemeSource() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return 0;
        }
        return sPref.getInt(P_THEME_SOURCE, 0);
    }
    
    /**
     * Shifts only the source half of the snapshot. Example: after init with source 0,
     * setThemeSource(1) gives old 0 and new 1, so isThemeChanged is true; a second
     * setThemeSource(1) gives old 1 and new 1, which reports no change even without
     * clearThemeChange.
     */
    public static void setThemeSource(int source) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        editor.putInt(P_THEME_SOURCE, source);
        editor.commit();
        sOldThemeSource = sNewThemeSource;
        sNewThemeSource = source;
    }
    
    /**
     * Shifts only the package half of the snapshot, in the same way setThemeSource shifts the
     * source half.
     */
    public static void setThemePackage(String pkg) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        editor.putString(P_THEME_PACKAGE, pkg);
        editor.commit();
        sOldThemePackage = sNewThemePackage;
        sNewThemePackage = pkg;
    }
    
    /**
     * Reads only the static snapshot, never the store, so it returns false before init and after
     * clear, when all four fields hold null or 0.
     */
    public static boolean isThemeChanged() {
        if (sNewThemeSource != sOldThemeSource) {
            return true;
        }
        // A missing package counts as the empty one
        String pkg1 = sOldThemePackage;
        String pkg2 = sNewThemePackage;
        // Example: old null with new "" compares "" to "" and reports no change; old null with new
        // "x" reports a change.
        if (pkg1 == null) pkg1 = ""; //$NON-NLS-1$
        if (pkg2 == null) pkg2 = ""; //$NON-NLS-1$
        return !pkg1.equals(pkg2);
    }
    
    /**
     * Acknowledges the current theme: isThemeChanged returns false until the next theme write.
     */
    public static void clearThemeChange() {
        sOldThemePackage = sNewThemePackage;
        sOldThemeSource = sNewThemeSource;
    }
    
    /**
     * Writes both keys in one commit and shifts both halves together. Example: after init with (0,
     * "a"), setTheme(1, "b") leaves old (0, "a") and new (1, "b"); calling setTheme(0, "a")
     * without clearThemeChange leaves old (1, "b") and new (0, "a"), still a change.
     */
    public static void setTheme(int source, String pkg) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        editor.putInt(P_THEME_SOURCE, source);
        editor.putString(P_THEME_PACKAGE, pkg);
        editor.commit();
        sOldThemePackage = sNewThemePackage;
        sOldThemeSource = sNewThemeSource;
        sNewThemePackage = pkg;
        sNewThemeSource = source;
    }
    
    public static boolean shouldShowDockBackground() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return true;
        }
        return sPref.getBoolean(P_SHOW_DOCK_BACKGROUND, true);
    }
    
    public static boolean shouldScrollWallpaper() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return true;
        }
        // Defaults to true, so the wallpaper scrolls until false is stored.
        return sPref.getBoolean(P_WALLPAPER_SCROLLING, true);
    }
    
    /**
     * With nothing stored, this reads the key as DRAWER_CONTENT_DISABLE and reports false, while
     * getLeftDrawerContent returns DRAWER_CONTENT_ALL_APPS for the same unset key.
     */
    public static boolean shouldShowLeftDrawer() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return false;
        } else {
            // 100 means no drawer
            return Utilities.getInt(sPref.getString(P_LEFT_DRAWER_SHORTCUT, String.valueOf(Constants.DRAWER_CONTENT_DISABLE))) != Constants.DRAWER_CONTENT_DISABLE;
        }
    }
    public static int getScreenIndicator() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return Constants.SCREEN_INDICATOR_DOTS;
        } else {
            // The default string is built from SCREEN_INDICATOR_DOTS, so an unset key parses back
            // to that constant.
            return Utilities.getInt(sPref.getString(P_SCREEN_INDICATOR, String.valueOf(Constants.SCREEN_INDICATOR_DOTS)));
        }
    }
    
    /**
     * Right-side twin of shouldShowLeftDrawer; with nothing stored it reports false while
     * getRightDrawerContent returns DRAWER_CONTENT_ALL_WIDGETS.
     */
    public static boolean shouldShowRightDrawer() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return false;
        } else {
            // 100 means no drawer
            return Utilities.getInt(sPref.getString(P_RIGHT_DRAWER_SHORTCUT, String.valueOf(Constants.DRAWER_CONTENT_DISABLE))) != Constants.DRAWER_CONTENT_DISABLE;
        }
    }
    
    public static int getLeftDrawerContent() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return Constants.DRAWER_CONTENT_ALL_APPS;
        } else {
            // DRAWER_CONTENT_ALL_APPS is the default string for a missing key and also the
            // fallback passed to Utilities.getInt.
            return Utilities.getInt(sPref.getString(P_LEFT_DRAWER_SHORTCUT, String.valueOf(Constants.DRAWER_CONTENT_ALL_APPS)), Constants.DRAWER_CONTENT_ALL_APPS);
        }
    }
    
    public static int getRightDrawerContent() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return Constants.DRAWER_CONTENT_ALL_WIDGETS;
        } else {
            // Same as getLeftDrawerContent for the right side, with DRAWER_CONTENT_ALL_WIDGETS as
            // default and fallback.
            return Utilities.getInt(sPref.getString(P_RIGHT_DRAWER_SHORTCUT, String.valueOf(Constants.DRAWER_CONTENT_ALL_WIDGETS)), Constants.DRAWER_CONTENT_ALL_WIDGETS);
        }
    }
    
    /**
     * Null before init and when unset; init calls this to seed the theme snapshot, and
     * isThemeChanged treats null as the empty string.
     */
    public static String getThemePackage() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return null;
        }
        return sPref.getString(P_THEME_PACKAGE, null);
    }
    
    public static int getMaxScreen() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return DEFAULT_MAX_SCREEN;
        }
        // Stored as an int, unlike the screen count, which is a string.
        return sPref.getInt(P_MAX_SCREEN, DEFAULT_MAX_SCREEN);
    }
    
    public static String getScreenName(int screen) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return String.valueOf(screen + 1);
        } else {
            // Example: screen 2 reads key "pref.screen.name.2" and defaults to "3", so default
            // names count from one while indices count from zero.
            return sPref.getString(P_SCREEN_NAME_PREFIX + screen, String.valueOf(screen + 1));
        }
    }
    
    public static void setScreenName(String name, int screen) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        } else {
            Editor editor = sPref.edit();
            // Only this screen's key changes; restoreDefault removes every screen name at once.
            editor.putString(P_SCREEN_NAME_PREFIX + screen, name);
            editor.commit();
        }
    }
    
    public static void setDrawerBackgroundColor(int color) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        // Color setters store any int given, with one commit each.
        Editor editor = sPref.edit();
        editor.putInt(P_DRAWER_BACKGROUND_COLOR, color);
        editor.commit();
    }
    
    public static void setDesktopIconBubbleColor(int color) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        editor.putInt(P_DESKTOP_ICON_BUBBLE_COLOR, color);
        editor.commit();
    }
    
    public static void setDesktopIconLabelColor(int color) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        editor.putInt(P_DESKTOP_ICON_LABEL_COLOR, color);
        editor.commit();
    }
    
    public static void setDesktopIconFocusColor(int color) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        editor.putInt(P_DESKTOP_ICON_FOCUS_COLOR, color);
        editor.commit();
    }
    
    public static void setDrawerIconFocusColor(int color) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        editor.putInt(P_DRAWER_ICON_FOCUS_COLOR, color);
        editor.commit();
    }

    public static void setDrawerIconLabelColor(int color) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        editor.putInt(P_DRAWER_ICON_LABEL_COLOR, color);
        editor.commit();
    }

    public static void setDrawerLabelFont(String pkg, String path) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        // Package and path go into the same commit, so both change together; the font source key
        // is not written here.
        editor.putString(P_DRAWER_ICON_LABEL_FONT_PACKAGE, pkg);
        editor.putString(P_DRAWER_ICON_LABEL_FONT_PATH, path);
        editor.commit();
    }
    
    public static void setDesktopLabelFont(String pkg, String path) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        // Desktop counterpart of setDrawerLabelFont; it also leaves the source key unchanged.
        editor.putString(P_DESKTOP_ICON_LABEL_FONT_PACKAGE, pkg);
        editor.putString(P_DESKTOP_ICON_LABEL_FONT_PATH, path);
        editor.commit();
    }
    
    public static void setDesktopIconLabelFontSize(String size) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        // The size is stored as the caller's text, with no parsing; getDesktopIconLabelFontSize
        // does the parsing on read.
        editor.putString(P_DESKTOP_ICON_LABEL_FONT_SIZE, size);
        editor.commit();
    }
    
    public static void setDrawerIconLabelFontSize(String size) {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        // Drawer counterpart of setDesktopIconLabelFontSize; the text is stored unchanged.
        editor.putString(P_DRAWER_ICON_LABEL_FONT_SIZE, size);
        editor.commit();
    }
    
    public static void restoreDefaultDesktopFontColor() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        // Writes the getters' default values explicitly instead of removing keys, except that font
        // package and path become the empty string rather than absent; all seven writes share one
        // commit.
        editor.putString(P_DESKTOP_ICON_LABEL_FONT_SIZE, "14"); //$NON-NLS-1$
        editor.putString(P_DESKTOP_ICON_LABEL_FONT_PACKAGE, ""); //$NON-NLS-1$
        editor.putString(P_DESKTOP_ICON_LABEL_FONT_PATH, ""); //$NON-NLS-1$
        editor.putInt(P_DESKTOP_ICON_LABEL_FONT_SOURCE, 0);
        editor.putInt(P_DESKTOP_ICON_LABEL_COLOR, 0xFFFFFFFF);
        editor.putInt(P_DESKTOP_ICON_BUBBLE_COLOR, 0xB2191919);
        editor.putInt(P_DESKTOP_ICON_FOCUS_COLOR, 0xEB191919);
        editor.commit();
    }
    
    public static void restoreDefaultDrawerFontColor() {
        if (sPref == null) {
            Log.e("FreshFace", "pref is null!"); //$NON-NLS-1$
            return;
        }
        Editor editor = sPref.edit();
        // Writes the drawer font and color defaults, including the background, but leaves
        // P_DRAWER_ICON_FOCUS_COLOR at whatever was stored.
        editor.putString(P_DRAWER_ICON_LABEL_FONT_SIZE, "14"); //$NON-NLS-1$
        editor.putString(P_DRAWER_ICON_LABEL_FONT_PACKAGE, ""); //$NON-NLS-1$
        editor.putString(P_DRAWER_ICON_LABEL_FONT_PATH, ""); //$NON-NLS-1$
        editor.putInt(P_DRAWER_ICON_LABEL_FONT_SOURCE, 0);
        editor.putInt(P_DRAWER_ICON_LABEL_COLOR, 0xFFFFFFFF);
        editor.putInt(P_DRAWER_BACKGROUND_COLOR, 0xEB191919);
        editor.commit();
    }
}

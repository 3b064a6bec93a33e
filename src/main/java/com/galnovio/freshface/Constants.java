/*
 * Holds the app's shared numeric codes, intent strings and lookup tables, and does nothing at
 * runtime beyond creating one AHomeSetup instance when the class loads. Most groups are small
 * enumerations of int codes. Several are coupled by position: theme ids 14..40 line up with
 * THEME_PACKAGES entries after subtracting THEME_FIRST, BUILTIN_FLAGS is indexed directly by theme
 * id, and widget ids 0..13 index the span, privilege and name tables. USAGE_MODEL_SAMPLE_ICONS is
 * likewise indexed by usage model id. Renumbering a code or reordering a table therefore shifts
 * which entry each code selects.
 */
package com.galnovio.freshface;

import com.galnovio.freshface.ui.models.AHomeSetup;

public class Constants {
    /**
     * Key under which an intent extra is put and read; both sides must use this exact string.
     */
    public static final String EXTRA_ENABLEMENT = "enablement";
    
    // item types
    public static final int ITEM_TYPE_UNKNOWN = -1;
    /**
     * Item type codes run consecutively from 0 to 4, with -1 reserved for unknown, so a valid type
     * satisfies 0 <= type <= ITEM_TYPE_LIVE_FOLDER.
     */
    public static final int ITEM_TYPE_APPLICATION = 0;
    public static final int ITEM_TYPE_SHORTCUT = 1;
    public static final int ITEM_TYPE_USER_FOLDER = 2;
    public static final int ITEM_TYPE_WIDGET = 3;
    public static final int ITEM_TYPE_LIVE_FOLDER = 4;
    
    // sub item types
    public static final int SUB_TYPE_UNKNOWN = -1;
    // widget sub types
    public static final int SUB_TYPE_WIDGET_ANALOG_CLOCK =          0x00000000;
    /**
     * Sub type values are not contiguous and cannot serve as array indexes: 0x7 and 0xB are not
     * assigned, and music (0xE) is declared out of numeric order. They also differ from the
     * WIDGET_* ids further down; for example, calendar is 0x10 here but 1 there.
     */
    public static final int SUB_TYPE_WIDGET_SEARCH =                0x00000001;
    public static final int SUB_TYPE_WIDGET_PHOTO_FRAME =           0x00000002;
    public static final int SUB_TYPE_WIDGET_WEATHER =               0x00000003;
    public static final int SUB_TYPE_WIDGET_DIGITAL_CLOCK =         0x00000004;
    public static final int SUB_TYPE_WIDGET_STOCK =                 0x00000005;
    public static final int SUB_TYPE_WIDGET_MISSING_CALL =          0x00000006;
    public static final int SUB_TYPE_APP_WIDGET =                   0x00000008;
    public static final int SUB_TYPE_WIDGET_ESPN =                  0x00000009;
    public static final int SUB_TYPE_WIDGET_RSS_READER =            0x0000000A;
    public static final int SUB_TYPE_WIDGET_MUSIC =                 0x0000000E;
    public static final int SUB_TYPE_WIDGET_QUICK_NOTE =            0x0000000C;
    public static final int SUB_TYPE_WIDGET_QUICK_TWEET =           0x0000000D;
    public static final int SUB_TYPE_WIDGET_SHOWTIMES =             0x0000000F;
    public static final int SUB_TYPE_WIDGET_CALENDAR =              0x00000010;
   
    /**
     * Using -2 keeps the desktop container value distinct from the -1 used for unknown item and
     * sub types.
     */
    public static final int CONTAINER_DESKTOP = -2;

    // screen indicator style
    public static final int SCREEN_INDICATOR_DOTS = 0;
    /**
     * Indicator styles run consecutively from 0 to 8, and SCREEN_INDICATOR_NONE is the last value,
     * 8.
     */
    public static final int SCREEN_INDICATOR_CUSTOM = 1;
    public static final int SCREEN_INDICATOR_ARABIC_NUMERALS = 2;
    public static final int SCREEN_INDICATOR_CHINESE_CELESTIAL_STEM = 3;
    public static final int SCREEN_INDICATOR_CHINESE_NUMERALS = 4;
    public static final int SCREEN_INDICATOR_LOWERCASE_LETTER = 5;
    public static final int SCREEN_INDICATOR_UPPERCASE_LETTER = 6;
    public static final int SCREEN_INDICATOR_ROMAN_NUMERALS = 7;
    public static final int SCREEN_INDICATOR_NONE = 8;
    
    // drawer content
    public static final int DRAWER_CONTENT_ALL_WIDGETS = 0;
    /**
     * DRAWER_CONTENT_DISABLE is 100, well outside the 0..3 content range, so it will not collide
     * with a content value added next in sequence.
     */
    public static final int DRAWER_CONTENT_RECENT_APPS = 1;
    public static final int DRAWER_CONTENT_RUNNING_APPS = 2;
    public static final int DRAWER_CONTENT_ALL_APPS = 3;
    public static final int DRAWER_CONTENT_DISABLE = 100;
    
    // icon types
    public static final int ICON_TYPE_RESOURCE = 0;
    public static final int ICON_TYPE_BITMAP = 1;
    public static final int ICON_TYPE_DEFAULT = 2;
    
    // sources
    public static final int SOURCE_PACKAGE = 0;
    /**
     * Source codes are declared out of numeric order; by value they are package 0, zip file 1,
     * built-in 2 and private package 3.
     */
    public static final int SOURCE_BUILTIN = 2;
    public static final int SOURCE_ZIP_FILE = 1;
    public static final int SOURCE_PRIVATE_PACAKGE = 3;

    
    /**
     * Android matches broadcast actions by exact string comparison, so senders and receivers must
     * use these constants rather than retyped literals.
     */
    public static final String BROADCAST_RELOAD_APPS = "com.galnovio.freshface.broadcast.RELOAD_APPS";
    public static final String BROADCAST_BACKGROUNDER_CONTROL = "com.galnovio.freshface.broadcast.BACKGROUNDER_CONTROL";
    public static final String BROADCAST_EASY_SETUP_COMPLETED = "com.galnovio.freshface.broadcast.EASY_SETUP_COMPLETED";
    public static final String BROADCAST_THEME_DOWNLOADED = "com.galnovio.freshface.broadcast.THEME_DOWNLOADED";
    public static final String BROADCAST_CHANGE_WIDGET_SIZE = "com.galnovio.freshface.broadcast.CHNAGE_WIDGET_SIZE";
    public static final String BROADCAST_UPDATE_HOME_UI = "com.galnovio.freshface.broadcast.UPDATE_HOME_UI";
    public static final String BROADCAST_CLEAR_DRAWING_CACHE = "com.galnovio.freshface.broadcast.CLEAR_DRAWING_CACHE";
    
    /**
     * Keys for extras carried on broadcasts; a value can only be read back under the same string
     * it was put with.
     */
    public static final String BC_KEY_FONT_CHANGED = "font_changed";
    public static final String BC_KEY_SCREEN_COUNT_CHANGED = "screen_count_changed";
    public static final String BC_KEY_WORKSPACE_DATA_CHANGED = "workspace_data_changed";
    public static final String BC_KEY_DRAWER_SYTLE_CHANGED = "drawer_style_changed";
    
    public static final String BC_KEY_INSTANCE_ID = "instance_id";
    public static final String BC_KEY_WIDTH = "width";
    public static final String BC_KEY_HEIGHT = "height";
    
    /**
     * ACTION_FONT_PROVIDER and ACTION_THEME use a different package prefix from ACTION_SET_THEME.
     * Keep each string exactly as written, because intent matching compares the whole action.
     */
    public static final String ACTION_FONT_PROVIDER = "mobi.bbase.ahome.FONT_PROVIDER";
    public static final String ACTION_SET_THEME = "com.galnovio.freshface.SET_THEME";
    public static final String ACTION_THEME = "mobi.bbase.ahome.THEME";


    
    
    /**
     * IDs for themes.
     */
    public static final int THEME_FIRST_CANDIDATE = 21;
    /**
     * Theme ids run consecutively from 14 (this constant) through 40 (THEME_TRAVELER_OLD), 27 ids
     * in all. Every other theme id is an offset from this one, so changing it shifts the whole
     * block.
     */
    public static final int THEME_MOVIE_BUFF =      14;
    public static final int THEME_MUSICIAN =        THEME_MOVIE_BUFF + 1;
    public static final int THEME_NEWS_JUNKIE =     THEME_MOVIE_BUFF + 2;
    public static final int THEME_RUNNER =          THEME_MOVIE_BUFF + 3;
    public static final int THEME_SPORTS =          THEME_MOVIE_BUFF + 4;
    public static final int THEME_TRAVELER =        THEME_MOVIE_BUFF + 5;
    
    /**
     * The newer themes occupy ids 20 (aqua world) through 35 (whim).
     */
    public static final int THEME_AQUA_WORLD =      THEME_MOVIE_BUFF + 6;
    public static final int THEME_ABSTRACT =        THEME_MOVIE_BUFF + 7;
    public static final int THEME_ANDROW =          THEME_MOVIE_BUFF + 8;
    public static final int THEME_ANTIQUE =         THEME_MOVIE_BUFF + 9;
    public static final int THEME_ASIAN =           THEME_MOVIE_BUFF + 10;
    public static final int THEME_BASIC_GREY =      THEME_MOVIE_BUFF + 11;
    public static final int THEME_BOTANICAL =       THEME_MOVIE_BUFF + 12;
    public static final int THEME_CHERRY_BLOSSOM =  THEME_MOVIE_BUFF + 13;
    public static final int THEME_CYBER_PUNK =      THEME_MOVIE_BUFF + 14;
    public static final int THEME_FUTURISTIC =      THEME_MOVIE_BUFF + 15;
    public static final int THEME_HEAVENLY =        THEME_MOVIE_BUFF + 16;
    public static final int THEME_LAS_VEGAS =       THEME_MOVIE_BUFF + 17;
    public static final int THEME_MUSIC_AND_DANCE =  THEME_MOVIE_BUFF + 18;
    public static final int THEME_SERENITY =        THEME_MOVIE_BUFF + 19;
    public static final int THEME_TROPICAL =        THEME_MOVIE_BUFF + 20;
    public static final int THEME_WHIM =            THEME_MOVIE_BUFF + 21;
    /**
     * The five _OLD ids, 36..40, map to the same package names as the first traditional themes.
     * Sports has no _OLD counterpart, so this tail has five entries rather than six.
     */
    public static final int THEME_MOVIE_BUFF_OLD =  THEME_MOVIE_BUFF + 22;
    public static final int THEME_MUSICIAN_OLD =    THEME_MOVIE_BUFF + 23;
    public static final int THEME_NEWS_JUNKIE_OLD = THEME_MOVIE_BUFF + 24;
    public static final int THEME_RUNNER_OLD =      THEME_MOVIE_BUFF + 25;
    public static final int THEME_TRAVELER_OLD =    THEME_MOVIE_BUFF + 26;
    
    /**
     * THEME_CANDIDATES is 20, the aqua world id, while THEME_FIRST_CANDIDATE above is 21, the
     * abstract id; the two values are not interchangeable.
     */
    public static final int THEME_CANDIDATES =      THEME_AQUA_WORLD;
    /**
     * Entry i of THEME_PACKAGES corresponds to theme id THEME_FIRST + i, giving 27 entries for ids
     * 14..40. For example, THEME_WHIM is 35, so 35 - 14 = 21 selects "whim". BUILTIN_FLAGS instead
     * has 41 entries indexed by the raw id 0..40. It is true for ids below 14 and for 20, and
     * false for the traditional ids 14..19 and for 21..40.
     */
    public static final int THEME_FIRST =           THEME_MOVIE_BUFF; 
    
    // Builtin flags, indexed by id
    public static final boolean[] BUILTIN_FLAGS = {true, true,  true,  true,  true,  true, true,  true,  true,  true, 
                    true,  true,  true,  true,  false, false, false, false, false, false,
                    true,  false, false, false, false, false, false, false, false, false,
                    false, false, false, false, false, false, false, false, false, false,
                    false};

    // theme packages; the first six are the traditional themes
    public static final String[] THEME_PACKAGES = {
            "com.galnovio.ahome.theme.moviebuff",
            "com.galnovio.ahome.theme.musician",
            "com.galnovio.ahome.theme.newsjunkie",
            "com.galnovio.ahome.theme.runner",
            "com.galnovio.ahome.theme.sports",
            "com.galnovio.ahome.theme.traveler",
            // new themes
            "com.galnovio.ahome.theme.aquaworld",
            "com.galnovio.ahome.theme.abstracttheme",
            "com.galnovio.ahome.theme.androw",
            "com.galnovio.ahome.theme.antique",
            "com.galnovio.ahome.theme.asian",
            "com.galnovio.ahome.theme.basicgrey",
            "com.galnovio.ahome.theme.botanical",
            "com.galnovio.ahome.theme.cherryblossom",
            "com.galnovio.ahome.theme.cyberpunk",
            "com.galnovio.ahome.theme.futuristic",
            "com.galnovio.ahome.theme.heavenly",
            "com.galnovio.ahome.theme.lasvegas",
            "com.galnovio.ahome.theme.musicanddance",
            "com.galnovio.ahome.theme.serenity",
            "com.galnovio.ahome.theme.tropical",
            "com.galnovio.ahome.theme.whim",
            
            "com.galnovio.ahome.theme.moviebuff",
            "com.galnovio.ahome.theme.musician",
            "com.galnovio.ahome.theme.newsjunkie",
            "com.galnovio.ahome.theme.runner",
    
            "com.galnovio.ahome.theme.traveler"
   
    };
    
    // error codes
    public static final int E_OK = 0;
	/**
	 * Error codes use 0 for success and a distinct positive value from 1 to 4 for each failure.
	 */
	public static final int E_NO_SPACE = 1;
	public static final int E_FILE_CORRUPT = 2;
	public static final int E_CANNOT_CREATE_DIR = 3;
	public static final int E_NOT_APPLYING = 4;
    
	
    // setup model
    public static final int SETUP_FROM_DO_IT_FOR_ME = 0;
    /**
     * Setup mode codes run from 0 to 2.
     */
    public static final int SETUP_FROM_PICK_FROM_LIST = 1;
    public static final int SETUP_FROM_MAKE_IT_MYSELF = 2;
    /**
     * Created once when Constants is initialized. Every access returns this same object, so any
     * state it holds is shared across the whole process.
     */
    public static final AHomeSetup SETUP = new AHomeSetup();

        
    /**
     * Unlike the surrounding constants, DOCK_SIZE is not final, so code can reassign it at
     * runtime. Its starting value of 56 equals DEFAULT_HANDLE_SIZE.
     */
    public static int DOCK_SIZE = 56;
    public static final int DEFAULT_HANDLE_SIZE = 56;

    // usage models
    public static final int USAGE_MODEL_PHONE_CALLS = 0;
    public static final int USAGE_MODEL_TEXT_MESSAGING = 1;
    public static final int USAGE_MODEL_WEB_BROWSING = 2;
    public static final int USAGE_MODEL_ENTERTAINMENT = 3;
    /**
     * Usage model ids 0..4 are also the first index into USAGE_MODEL_SAMPLE_ICONS, whose rows
     * follow the same order. Each row holds four {package, class} pairs. The web-browsing row ends
     * with the strings "live_folder" and "all_bookmarks" in place of a package and class.
     */
    public static final int USAGE_MODEL_DONT_CARE = 4;

    /**
     * Sample icons (package, class) per usage model.
     */
    public static final String[][][] USAGE_MODEL_SAMPLE_ICONS = {
            { // ------------------------------- PHONE_CALLS
              { "com.android.contacts", "com.android.contacts.DialtactsActivity" },
              { "com.android.mms", "com.android.mms.ui.ConversationList" },
              { "com.android.vending", "com.android.vending.AssetBrowserActivity" },
              { "com.android.camera", "com.android.camera.Camera" },

            },
            { // ------------------------------- TEXT_MESSAGING
              { "com.android.contacts", "com.android.contacts.DialtactsActivity" },
              { "com.android.mms", "com.android.mms.ui.ConversationList" },
              { "com.android.email", "com.android.email.activity.Welcome" },
              { "com.google.android.gm", "com.google.android.gm.ConversationListActivityGmail" }
            },
            { // ------------------------------- WEB_BROWSING
              { "com.android.contacts", "com.android.contacts.DialtactsActivity" },
              { "com.android.browser", "com.android.browser.BrowserActivity" },
              { "com.google.android.youtube", "com.google.android.youtube.HomePage" },
              { "live_folder", "all_bookmarks" }
            },
            { // ------------------------------- ENTERTAINMENT
              { "com.android.contacts", "com.android.contacts.DialtactsActivity" },
              { "com.google.android.youtube", "com.google.android.youtube.HomePage" },
              { "com.android.browser", "com.android.browser.BrowserActivity" },
              { "com.android.vending", "com.android.vending.AssetBrowserActivity" },
            },
            { // ------------------------------- DONT_CARE
              { "com.android.contacts", "com.android.contacts.DialtactsActivity" },
              { "com.android.mms", "com.android.mms.ui.ConversationList" },
              { "com.android.vending", "com.android.vending.AssetBrowserActivity" },
              { "com.android.camera", "com.android.camera.Camera" },
            }
    };


    
    // selectable widgets
    public static final int WIDGET_ANALOG_TIME   = 0;
    /**
     * Widget ids 0..13 index WIDGET_SPAN, WIDGET_MIN_SPAN, WIDGET_LAYOUT_PRIVILEGE and
     * BUILTIN_SUB_TYPE_NAME. For example, WIDGET_ESPN is 2, giving a default span of {4, 3} and a
     * minimum span of {4, 2}. In WIDGET_LAYOUT_PRIVILEGE only index 8, WIDGET_SEARCH_BAR, is 1000;
     * every other widget has 0.
     */
    public static final int WIDGET_CALENDAR      = 1;
    public static final int WIDGET_ESPN          = 2;
    /**
     * Facebook has rows in the span, privilege and name tables, but it is not listed in
     * SELECTABLE_WIDGETS.
     */
    public static final int WIDGET_FACEBOOK      = 3;
    public static final int WIDGET_MUSIC         = 4;
    public static final int WIDGET_PHOTO_FRAME   = 5;
    public static final int WIDGET_QUICK_TWEET   = 6;
    public static final int WIDGET_RSS_READER    = 7;
    public static final int WIDGET_SEARCH_BAR    = 8;
    public static final int WIDGET_SHOWTIMES     = 9;
    public static final int WIDGET_STOCK         = 10;
    public static final int WIDGET_WEATHER       = 11;
    /**
     * Digital time likewise has table rows but is not listed in SELECTABLE_WIDGETS, which holds 12
     * of the 14 ids and places QUICK_NOTE before RSS_READER.
     */
    public static final int WIDGET_DIGITAL_TIME  = 12;
    /**
     * Adding a widget id means appending a row at the same index to each of the four per-widget
     * tables, which currently hold exactly 14 entries each, for ids 0..13 in this order.
     */
    public static final int WIDGET_QUICK_NOTE    = 13;
    
    // default cell spans, indexed by widget id

    public static final int[][] WIDGET_SPAN = new int[][] {
        { 2, 2 }, // WIDGET_ANALOG_TIME
        { 2, 2 }, // WIDGET_CALENDAR
        { 4, 3 }, // WIDGET_ESPN
        { 2, 2 }, // WIDGET_FACEBOOK
        { 4, 1 }, // WIDGET_MUSIC
        { 2, 2 }, // WIDGET_PHOTO_FRAME
        { 4, 1 }, // WIDGET_QUICK_TWEET
        { 4, 3 }, // WIDGET_RSS_READER
        { 4, 1 }, // WIDGET_SEARCH_BAR
        { 4, 2 }, // WIDGET_SHOWTIMES
        { 4, 2 }, // WIDGET_STOCK
        { 4, 1 }, // WIDGET_WEATHER
        { 4, 1 }, // WIDGET_DIGITAL_TIME
        { 2, 2 }, // WIDGET_QUICK_NOTE
    };
    
    // minimum cell spans, indexed by widget id
    public static final int[][] WIDGET_MIN_SPAN = new int[][] {
        { 2, 2 }, // WIDGET_ANALOG_TIME
        { 2, 2 }, // WIDGET_CALENDAR
        { 4, 2 }, // WIDGET_ESPN
        { 2, 2 }, // WIDGET_FACEBOOK
        { 4, 1 }, // WIDGET_MUSIC
        { 2, 2 }, // WIDGET_PHOTO_FRAME
        { 4, 1 }, // WIDGET_QUICK_TWEET
        { 4, 2 }, // WIDGET_RSS_READER
        { 4, 1 }, // WIDGET_SEARCH_BAR
        { 4, 2 }, // WIDGET_SHOWTIMES
        { 4, 2 }, // WIDGET_STOCK
        { 4, 1 }, // WIDGET_WEATHER
        { 4, 1 }, // WIDGET_DIGITAL_TIME
        { 2, 2 }, // WIDGET_QUICK_NOTE
    };   
    
    // layout privilege, indexed by widget id
    public static final int[] WIDGET_LAYOUT_PRIVILEGE = {
        0, 0, 0, 0, 0, 0, 0, 0
        , 1000, 0, 0, 0, 0, 0
    };

    /**
     * Scheme ids follow the order of the six traditional themes, so SCHEME_X + THEME_MOVIE_BUFF
     * gives THEME_X; for example, SCHEME_SPORTS 4 + 14 = 18 = THEME_SPORTS.
     */
    public static final int SCHEME_MOVIE_BUFF = 0;
    public static final int SCHEME_MUSICIAN = 1;
    public static final int SCHEME_NEWS_JUNKIE = 2;
    public static final int SCHEME_RUNNER = 3;
    public static final int SCHEME_SPORTS = 4;
    public static final int SCHEME_TRAVELER = 5;

    /**
     * Indexed by widget id; for example, WIDGET_DIGITAL_TIME (12) selects "digital_clock" and
     * WIDGET_QUICK_TWEET (6) selects "quicktweet".
     */
    public static final String BUILTIN_SUB_TYPE_NAME[] = {
        "analog_clock",
        "calendar",
        "espn",
        "facebook",
        "music",
        "photo_frame",
        "quicktweet",
        "rss_reader",
        "search_bar",
        "showtimes",
        "stock",
        "weather",
        
        "digital_clock",
        "quicknote"
        
    };
    
    
    
    public static final String SCREEN_MIDDLE = "middle";
    public static final String SCREEN_LAST = "last";
    
    public static final String DEFAULT_USERNAME = "anonymous";
    public static final String DEFAULT_PASSWORD = "DEFAULT_PASSWORD_PLACEHOLDER";
    // available widgets for user selection
    public static final int[] SELECTABLE_WIDGETS = {
        WIDGET_ANALOG_TIME,
            WIDGET_CALENDAR
            , WIDGET_ESPN
            , WIDGET_MUSIC
            , WIDGET_PHOTO_FRAME
            , WIDGET_QUICK_TWEET

            , WIDGET_QUICK_NOTE
            , WIDGET_RSS_READER
            , WIDGET_SEARCH_BAR
            , WIDGET_SHOWTIMES
            , WIDGET_STOCK
            , WIDGET_WEATHER
    };    
}

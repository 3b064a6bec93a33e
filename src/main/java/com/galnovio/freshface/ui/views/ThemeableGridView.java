/*
 * Applies the theme's grid selector, when the theme has one, and the drawer background colour from
 * the settings. Both are set at construction and again on each applyTheme call.
 */
package com.galnovio.freshface.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.galnovio.freshface.ui.ThemeService;
import com.galnovio.freshface.utils.PrefUtil;

/**
 * A grid that takes its selector and background colour from the theme and the settings.
 */
public class ThemeableGridView extends GridView {

    public ThemeableGridView(Context context) {
        super(context);
        applyTheme();
    }

    public ThemeableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTheme();
    }

    /**
     * Called again when the theme or the drawer colours change.
     */
    public void applyTheme() {
        if (ThemeService.sGridSelector != null) {
            // With no themed selector, the current selector stays as it is.
            setSelector(ThemeService.sGridSelector);
        }
        setBackgroundColor(PrefUtil.getDrawerBackgroundColor());
    }
}

/*
 * Shows a chosen photo inside a themed frame background and, when there is no bitmap to show,
 * draws a centered tap-to-select hint instead. A click passes the view's tag, cast to Widget, to
 * the hosting activity, so the context must be AHome and the tag must be a Widget.
 */
package com.galnovio.freshface.ui.widgets.photoframe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.ui.models.Widget;
import com.galnovio.freshface.utils.Utilities;

public class PhotoFrame extends ImageView implements View.OnClickListener {

    private Drawable mFrameBg;
    private TextPaint mPaint;
    
    public PhotoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setClickable(true);
        setOnClickListener(this);
        setWillNotCacheDrawing(true);
        
        // Paint for the hint only: opaque black, anti-aliased, with a text size of 14 pixels.
        mPaint = new TextPaint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFF000000);
        mPaint.setTextSize(14);   
    }

    @Override
    public void onClick(View v) {
        ((AHome)getContext()).updatePhotoFrame((Widget)getTag());
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateThemeIcons();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        // A missing drawable and a BitmapDrawable with no bitmap are both treated as empty.
        if (d == null || (d instanceof BitmapDrawable && ((BitmapDrawable)d).getBitmap() == null)) {
            String hint = getContext().getString(R.string.hint_tap_to_select_photo);
            int width = getWidth();
            int height = getHeight();
            int leftPadding = getPaddingLeft();
            int rightPadding = getPaddingRight();
            // The hint wraps inside the padded width and is then centered on the whole view.
            // Example: width 200 with 10 padding on each side gives 180; the layout is 180 wide,
            // so x is (200-180)/2 = 10; with height 100 and text 40 high, y is 30.
            int maxWidth = width - leftPadding - rightPadding;
            
            Layout l = new StaticLayout(hint, mPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            int tW = l.getWidth();
            int tH = l.getHeight();
            
            // Save and restore keep the translation from affecting later drawing on this canvas.
            canvas.save();
            canvas.translate((width - tW) / 2, (height - tH) / 2);
            l.draw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    private void releaseThemeIcons() {
        if (mFrameBg != null) {
            mFrameBg.setCallback(null);
            mFrameBg = null;
        }
    }
    
    private void updateThemeIcons() {
        Context context = getContext();
        releaseThemeIcons();
        
        mFrameBg = Utilities.loadThemeNinePatch(context, "photo_frame", R.drawable.photo_frame);
        
        setBackgroundDrawable(mFrameBg);
    }
}

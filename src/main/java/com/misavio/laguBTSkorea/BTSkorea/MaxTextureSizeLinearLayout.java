package com.misavio.laguBTSkorea.BTSkorea;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/*
 * This is a special LinearLayout that will be used to query the maximum texture size that this device
 * supports. It does so by overriding onDraw and getting the max texture size from the Canvas.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; this flag makes the first draw happen.
        setWillNotDraw(false);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Only hardware-accelerated canvases are read; on others TextureLimits keeps its
            // earlier values.
            if(canvas.isHardwareAccelerated()) {
                TextureLimits.maxTextureWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxTextureHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // The size is sampled on the first draw only, accelerated or not.
        setWillNotDraw(true); //tell that this view will not be drawn on the screen, ever
    }

}

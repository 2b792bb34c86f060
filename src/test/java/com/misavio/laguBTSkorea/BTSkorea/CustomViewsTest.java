/*
 * Checks custom views inside a launched MainActivity. It covers how AspectRatioImageView sizes
 * itself from its adjust flags and an ancestor cap, and how NestedScrollWebView hands an
 * unconsumed downward drag to a nested-scrolling parent. It also checks how the launcher's root
 * layout records the GPU texture limits, and that Glide's manifest module asks for ARGB_8888
 * decoding. Image view attributes are built with Robolectric's attribute builder, and every
 * measure uses a 300x300 AT_MOST spec.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** A 100x50 image in a view with the given attributes, measured against 300x300 at most. */
    private AspectRatioImageView measureImage(ViewGroup parent, Drawable image, Object... attributes) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // Attributes arrive as pairs of resource id and string value, so the array must have an
        // even length.
        for (int i = 0; i < attributes.length; i += 2) {
            builder.addAttribute((Integer) attributes[i], (String) attributes[i + 1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, builder.build());
        view.setImageDrawable(image);
        // The view is attached before measuring, so a parentId lookup can walk up through its
        // ancestors.
        parent.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        return view;
    }

    private static Drawable image() {
        // A drawable with a fixed intrinsic size of 100x50, a 2:1 ratio, and nothing of its own to
        // draw.
        return new ColorDrawable() {
            @Override public int getIntrinsicWidth() { return 100; }
            @Override public int getIntrinsicHeight() { return 50; }
        };
    }

    private static String size(View view) {
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewSizesByItsFlags() {
        FrameLayout parent = new FrameLayout(activity);
        // One flag scales one side from the other side's full space and leaves that side to ImageView.
        assertEquals("100x150", size(measureImage(parent, image(), R.attr.adjust, "height")));
        // With adjust width the height stays at 50, and the width comes from the full 300 of
        // height: 300 * 100 / 50 = 600.
        assertEquals("600x50", size(measureImage(parent, image(), R.attr.adjust, "width")));
        // With both flags the width takes all 300, and the height follows the ratio at 150.
        assertEquals("300x150", size(measureImage(parent, image(), R.attr.adjust, "height|width")));
        assertEquals("100x50", size(measureImage(parent, image())));
        // No drawable means no ratio, so both sides measure zero.
        assertEquals("0x0", size(measureImage(parent, null, R.attr.adjust, "height|width")));
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.toolbar);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        // The ancestor with the id is 200 wide, and widthRatio 0.5 caps the width at 100; the 2:1
        // ratio then gives 100x50.
        assertEquals("100x50", size(measureImage(parent, image(), R.attr.adjust, "height|width",
                R.attr.parentId, "@id/toolbar", R.attr.widthRatio, "0.5")));
        // No ancestor has the id: the walk ends at the top without a cap.
        assertEquals("300x150", size(measureImage(new FrameLayout(activity), image(), R.attr.adjust, "height|width",
                R.attr.parentId, "@id/toolbar", R.attr.widthRatio, "0.5")));
    }

    @Test
    public void aMoveDownAtTheTopIsHandedToTheParentAsUnconsumed() {
        final int[] scroll = new int[2];
        FrameLayout parent = new FrameLayout(activity) {
            @Override public boolean onStartNestedScroll(View child, View target, int axes) { return true; }
            @Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                scroll[0] = dyConsumed;
                scroll[1] = dyUnconsumed;
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(activity, null);
        parent.addView(webView);
        long now = SystemClock.uptimeMillis();
        // The finger moves from y 480 to 510, 30 pixels down; the view is at its top, so nothing
        // is consumed and the parent receives -30 as unconsumed vertical scroll.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 480, 0));
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 510, 0));
        assertEquals(0, scroll[0]);
        assertEquals(-30, scroll[1]);
    }

    @Test
    public void theLauncherRootReadsTheTextureSizeFromAnAcceleratedDrawOnly() {
        MaxTextureSizeLinearLayout root = (MaxTextureSizeLinearLayout)
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // The static limit is reset so the first draw can be seen to leave it alone.
        TextureLimits.maxTextureWidth = 0;
        // A bitmap canvas is not hardware accelerated, so no texture size is read from it.
        root.onDraw(new Canvas(bitmap));
        assertEquals(0, TextureLimits.maxTextureWidth);
        // This canvas reports acceleration and its limits; the root copies them into TextureLimits
        // and afterwards reports willNotDraw.
        root.onDraw(new Canvas(bitmap) {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 2048; }
        });
        assertEquals(4096, TextureLimits.maxTextureWidth);
        assertEquals(2048, TextureLimits.maxTextureHeight);
        assertTrue(root.willNotDraw());
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesToArgb8888() {
        final DecodeFormat[] format = new DecodeFormat[1];
        // The overridden setter records the format the module applies.
        GlideBuilder builder = new GlideBuilder(activity) {
            @Override public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return this;
            }
        };
        // ManifestParser reads GlideModule entries from the manifest's meta-data, so the module
        // must be declared there for this to pass.
        for (GlideModule module : new ManifestParser(activity).parse()) {
            module.applyOptions(activity, builder);
        }
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }
}

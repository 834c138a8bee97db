/*
 * Robolectric tests that measure an AspectRatioImageView holding a 100 by 50 drawable and check
 * the size it settles on. The first test sizes it from its own width alone; the second from a
 * share of an ancestor named by referenceView. Views are built from attribute sets, not inflated
 * from a layout.
 */
package com.SolsaLix.goodapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A started activity gives the views a themed context; JUnit makes a new test instance, and so
     * a new activity, for each test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Every view gets a 2:1 drawable, so each expected height is half the width.
     */
    private AspectRatioImageView inflate(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void heightFollowsWidthByTheDrawablesRatio() {
        AspectRatioImageView view = inflate(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "heightFromWidth").build());
        // The width is fixed at 200 and the height may go up to 1000, so the ratio decides it: 200
        // * 50 / 100 = 100.
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void fitsInsideTheShareOfItsReferenceAncestor() {
        // Both aspect modes are set, and the reference ancestor's size, scaled by 0.5 each way,
        // bounds the view.
        AspectRatioImageView view = inflate(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "heightFromWidth|widthFromHeight")
                .addAttribute(R.attr.referenceView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.content);
        // The reference is 400 by 600, so its share is 200 by 300. At 2:1 the view fits at 200 by
        // 100, bound by width, since a 200-wide view needs only 100 of the 300 allowed in height.
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 600));
        reference.addView(view);
        // The parent's 1000 by 1000 AT_MOST limit is looser than the reference share, so the share
        // is what binds.
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}

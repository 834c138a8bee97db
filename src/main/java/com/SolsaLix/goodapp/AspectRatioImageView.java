package com.SolsaLix.goodapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio. The aspectMode attribute is a
 * bit field: bit 1 sets the height from the width, bit 2 sets the width from the height, and
 * both together fit the drawable inside the available box.
 */
public class AspectRatioImageView extends ImageView {

	private final double widthRatio;
    private final double heightRatio;
    private final int referenceViewId;
    private final boolean measureHeightByWidth;
    private final boolean measureWidthByHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
	    this (context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
            R.styleable.AspectRatioImageView, defStyle, 0);
        // First bit indicates measure height by width
        measureHeightByWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        // Second bit indicates measure width by height
        measureWidthByHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // No reference ancestor: the ancestor search in onMeasure is then skipped.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Both ratios default to 1.0. When both are 1.0 the reference lookup is skipped even if an
        // id is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get accurrate padding
        int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

        // Apply image padding and preset dimensions to specify the max allowable width and height
        double maxWidthD = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeightD = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Determine if a reference view was specified
        if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
        	// Find the ancestor reference view to resize relative to
	        ViewParent parent = getParent();
	        View ref = null;
	        // Walks up through the parents until one has the reference id. It stops at the first
	        // parent that is not a View, leaving ref null.
	        do {
	        	if (!(parent instanceof View)) {
	        		break;
	        	}
	        	View view = (View) parent;
	        	if (view.getId() == referenceViewId) {
	        		ref = view;
	        		break;
	        	}
	        	parent = view.getParent();
	        } while (true);

	        // If the reference view exists, try to adjust this view's dimensions relative to it
	        if (ref != null) {
	            ViewGroup.LayoutParams refParams = ref.getLayoutParams();
	            
	            // If the reference view has layout params
	            if (refParams != null) {
		        	// A positive layout width or height is preferred because MATCH_PARENT and
		        	// WRAP_CONTENT are negative. Example: a reference width of 400, widthRatio 0.5
		        	// and padding 20 give 180.
		        	double adjustedWidth = ((refParams.width > 0) ? refParams.width
		        			: ref.getMeasuredWidth()) * widthRatio - paddingWidth;
		        	double adjustedHeight = ((refParams.height > 0) ? refParams.height
		        			: ref.getMeasuredHeight()) * heightRatio - paddingHeight;

	            	// The reference can only shrink the bound, never enlarge it. A zero or
	            	// negative result, such as from an unmeasured reference, is ignored.
	            	if (adjustedWidth > 0 && maxWidthD > adjustedWidth) {
	            		maxWidthD = adjustedWidth;
	            	}
	            	if (adjustedHeight > 0 && maxHeightD > adjustedHeight) {
	            		maxHeightD = adjustedHeight;
	            	}
	            }
	        }
        }

        // Get the arbitrary image
        Drawable d = getDrawable();

        // If no image was specified
        if (d == null) {
        	// Handle as normal, given the preset and specified dimensions
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
	        // If both height and width will be adjusted
	        if (measureHeightByWidth && measureWidthByHeight) {
	        	// Check to make sure both dimensions in the source drawable are meaningful
	            double dWidth = d.getIntrinsicWidth();
	            double dHeight = d.getIntrinsicHeight();
	            // Fits inside both bounds. Example: bounds of 300x400 and a 100x50 drawable give
	            // min(3, 8) = 3, so the view is 300x150 plus padding. The +0.5 rounds before the
	            // int cast.
	            if (dWidth > 0 && dHeight > 0) {
	            	// Get an approximate scaling factor based on the ratios between preset
	            	// and source dimensions for opposing variables
		        	double scaleRatio = Math.min(Math.abs(maxWidthD / dWidth),
		        			Math.abs(maxHeightD / dHeight));
		        	
		        	// Scale both dimensions of the source drawable according to the scaling factor
		            double finalW = dWidth * scaleRatio + 0.5;
		            double finalH = dHeight * scaleRatio + 0.5;
		            
		            // Measure the image with the scaled dimensions
	                super.onMeasure(
	                	MeasureSpec.makeMeasureSpec((int) finalW + paddingWidth, MeasureSpec.EXACTLY),
	                	MeasureSpec.makeMeasureSpec((int) finalH + paddingHeight, MeasureSpec.EXACTLY));
	            } else {
	            	// One of the source dimensions is negligible, defer to super
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	        } else {
	        	// Next, check if only the height is to be modified by other dimensions	        	
	            if (measureHeightByWidth) {
	            	// Confirm this is useful
		            double dWidth = d.getIntrinsicWidth();
		            // The height follows the bound width, whatever the width mode. Example: a
		            // width of 200 and a 100x50 drawable give 100.5, which becomes 100.
		            if (dWidth > 0) {
		            	// Adjust the height by comparing the results of the image width ratio applied
		            	// to the specified width (i.e. non-exact) to the specified height
	            		double adjustedHeight = maxWidthD * d.getIntrinsicHeight() / dWidth + 0.5;

	            		// Apply measurement to change the height
	                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
	                    	(int) adjustedHeight + paddingHeight, MeasureSpec.EXACTLY));
	            	} else {
	            		// Image width is negligible, defer to super
	            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            	}
	            // Finally check only the width
	            } else if (measureWidthByHeight) {
	            	// Confirm height is useful
		            double dHeight = d.getIntrinsicHeight();
		            // Mirror of the height case. Example: a height of 150 and a 100x50 drawable
		            // give a width of 300.
		            if (dHeight > 0) {
		            	// Adjust the width by comparing the results of the image height ratio
		            	// applied to the specified height (i.e. non-exact) to the specified width
	            		double adjustedWidth = maxHeightD * d.getIntrinsicWidth() / dHeight + 0.5;

	            		// Apply measurement to change the width
	                    super.onMeasure(MeasureSpec.makeMeasureSpec(
	                    	(int) adjustedWidth + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
	            	} else {
	            		// Image height is negligible, defer to super
	            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            	}
	            } else {
	            	// No dimension needs adjusting, defer to super
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	        }
        }
    }
}

package com.elvezo.oldiesmusicringtonesoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that adjusts its size based on the aspect ratio of its image.
 * Which dimension is adjusted is chosen by the adjust bits of its attributes.
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * Bit field indicating the height should be adjusted to preserve aspect ratio.
	 */
	private final boolean adjustHeight;

	/**
	 * Bit field indicating the width should be adjusted to preserve aspect ratio.
	 */
	private final boolean adjustWidth;
	
	/**
	 * The id of an ancestor view whose size limits the size of this view, or View.NO_ID.
	 */
	private final int relativeToId;

	/**
	 * The part of the ancestor view's width this view may use.
	 */
	private final double widthRatio;

	/**
	 * The part of the ancestor view's height this view may use.
	 */
	private final double heightRatio;
	
	/**
	 * Constructor.
	 * 
	 * @param context Context object of the application.
	 * @param attrs Attribute set from XML.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		// Style default 0 makes the attributes come only from XML and the theme.
		this(context, attrs, 0);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param context Context object of the application.
	 * @param attrs Attribute set from XML.
	 * @param defStyleAttr Default style.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		// Pull the values of the 'adjusted' bits from the attributes.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr,
				 0);
		// Bit 1 adjusts the height and bit 2 the width, so 3 adjusts both. The default 0 adjusts
		// neither, and onMeasure then measures as a plain ImageView.
		int bits = array.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		adjustHeight = (bits & 1) == 1;
		adjustWidth = (bits & 2) == 2;
		// Without this attribute the id is View.NO_ID, and onMeasure then skips the ancestor search.
		relativeToId = array.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
		// Both ratios default to 1. When both are exactly 1, onMeasure skips the ancestor search
		// even if an id is set.
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// Recycle only after every value has been read; the array must not be used afterwards.
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();

		// Initial attempt to use as much space as available.
		double width = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		// These sizes exclude padding. The padding is added back when the exact specs are built
		// below.
		double height = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

		// See if we only want the ImageView to occupy a portion of the available width or height.
		if(relativeToId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parentView = null;
			// Walk up the ancestors until one has the relative-to id. If none matches, the sizes
			// above stay unchanged.
			View view = (View)getParent();
			
			// Find the target view.
			while(view != null) {
				if(view.getId() == relativeToId) {
					parentView = view;
					break;
				}
				
				ViewParent next = view.getParent();
				view = next instanceof View ? (View)next : null;
			}
			
			// If we found the target view, get its size.
			if(parentView != null) {
				ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
				
				// Check that the target view and the layout params are not null.
				if(parentView != null && layoutParams != null) {
					// Calculate the new width for the ImageView based on the specified relative width.
					int parentWidth = (layoutParams.width > 0) ? layoutParams.width : parentView.getMeasuredWidth();
					// A fixed positive layout width is used first, and the measured width
					// otherwise. For example, a parent 400 wide with ratio 0.5 and padding 20
					// gives 180.
					double newWidth = parentWidth * widthRatio - paddingX;
					
					// Calculate the new height for the ImageView based on the specified relative height.
					int parentHeight = (layoutParams.height > 0) ? layoutParams.height : parentView.getMeasuredHeight();
					double newHeight = parentHeight * heightRatio - paddingY;
										
					// The limit can only shrink the available size, never grow it. A limit of zero
					// or less is ignored.
					if(newWidth > 0 && width > newWidth) {
						width = newWidth;
					}
					
					if(newHeight > 0 && height > newHeight) {
						height = newHeight;
					}
				}
			}
		}

		Drawable d = getDrawable();

		if(d != null) {
			if(adjustWidth && adjustHeight) {
				// Use the smaller of the two scaling factors to ensure the image fits.
				double dW = d.getIntrinsicWidth();
				double dH = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so there is no ratio to keep.
				if (dW <= 0 || dH <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

                double scale;
                {
                    // Example: a 300x300 space and a 600x400 drawable give scales 0.5 and 0.75.
                    // The smaller one, 0.5, makes the view 300x200 plus padding.
                    double scale1 = Math.abs(width / dW);
                    double scale2 = Math.abs(height / dH);
                    scale = Math.min(scale1, scale2);
                }

				// Adding 0.5 before the int cast rounds to the nearest pixel instead of
				// truncating.
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)((dW * scale) + 0.5) + paddingX, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)((dH * scale) + 0.5) + paddingY, MeasureSpec.EXACTLY));
			}
			else if(adjustHeight) {
				// Restrict the width and adjust the height to the same ratio as the
				// intrinsic image size.
				double dW = d.getIntrinsicWidth();

				if (dW <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				double dH = d.getIntrinsicHeight();
				// The width spec is passed on unchanged. Example: width 300 and a 400x200 drawable
				// give height 150 plus padding.
				super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int)(0.5 + ((width * dH) / dW)) + paddingY, MeasureSpec.EXACTLY));
			}
			else if(adjustWidth) {
				// Restrict the height and adjust the width to the same ratio as the
				// intrinsic image size.
				double dH = d.getIntrinsicHeight();

				if (dH <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				double dW = d.getIntrinsicWidth();
				// The height spec is passed on unchanged. Example: height 150 and a 400x200
				// drawable give width 300 plus padding.
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + ((height * dW) / dH)) + paddingX, MeasureSpec.EXACTLY),
						heightMeasureSpec);
			}
			else {
				// Do not adjust width or height.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			// The drawable isn't loaded yet so we can't do anything.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}

/*
 * Measures an ImageView so that it keeps its drawable's aspect ratio. The constructor reads the
 * attribute values once into final fields, and onMeasure uses them on every pass. onMeasure first
 * finds the content space by taking padding off the incoming specs. It can shrink that space to a
 * fraction of a chosen ancestor's size. It then scales the drawable to fit that space and hands
 * ImageView.onMeasure EXACTLY specs for the scaled size plus padding.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
        /**
         * Flags, ancestor id and ratios are fixed at construction, so changing them needs a new
         * view.
         */
        private final boolean adjustWidth;
        private final boolean adjustHeight;
        private final int parentId;
        private final double widthRatio;
        private final double heightRatio;
        
        public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        	this(context, attrs, 0);
        }
        
        public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        	super(context, attrs, defStyle);
        	final TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.AspectRatioImageView, defStyle, 0);
        	// Bit 0x1 sets adjustWidth and bit 0x2 sets adjustHeight, so a value of 3 sets both;
        	// the four indexes point into the styleable array in the order the resource defines.
        	adjustWidth = ((a.getInt(0, 0) & 0x1) == 0x1);
        	adjustHeight = ((a.getInt(0, 0) & 0x2) == 0x2);
        	// -1 means no ancestor id was given, which turns off the ancestor clamp in onMeasure.
        	parentId = a.getResourceId(2, -1);
        	widthRatio = a.getFloat(3, 1.0f);
        	heightRatio = a.getFloat(1, 1.0f);
        	// The array is recycled only after every value has been copied into the final fields.
        	a.recycle();
        }
        
        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        	final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        	final int paddingWidth = getPaddingLeft() + getPaddingRight();
        	final int paddingHeight = getPaddingTop() + getPaddingBottom();
        	// Content sizes leave out padding and can go negative when the padding is larger than
        	// the spec size.
        	double cWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        	double cHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        	
        	// The ancestor clamp runs only when an id is set and at least one ratio differs from
        	// 1.0.
        	if(parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
        		View parent = (getParent() instanceof View) ? (View) getParent() : null;
        		while(parent != null) {
        			// The walk stops at the first ancestor with a matching id; if none matches,
        			// cWidth and cHeight stay unchanged.
        			if(parent.getId() == parentId) {
        				final ViewGroup.LayoutParams params = parent.getLayoutParams();
        				if(params != null) {
        					// compute the new bounds for the content:
        					final double newWidth = (params.width > 0) ? (params.width * widthRatio - paddingWidth) : (parent.getMeasuredWidth() * widthRatio - paddingWidth);
        					// A positive layout size wins over the measured size; e.g. measured
        					// width 400, widthRatio 0.5 and padding 20 give a content width of
        					// 180.
        					final double newHeight = (params.height > 0) ? (params.height * heightRatio - paddingHeight) : (parent.getMeasuredHeight() * heightRatio - paddingHeight);
        					// The clamp can only shrink the content space; a non-positive result
        					// is ignored.
        					if(newWidth > 0  && cWidth > newWidth) cWidth = newWidth;
        					if(newHeight > 0 && cHeight > newHeight) cHeight = newHeight;
        				}
        				break;
        			}
        			parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
        		}
        	}
        	
        	final Drawable drawable = getDrawable();
        	// With no drawable there is no ratio to keep, so the incoming specs are used
        	// unchanged.
        	if(drawable != null) {
        		if(adjustWidth && adjustHeight) {
        			final double intrinsicWidth = drawable.getIntrinsicWidth();
        			final double intrinsicHeight = drawable.getIntrinsicHeight();
        			if(intrinsicWidth > 0 && intrinsicHeight > 0) {
        				// With an unspecified height only the width limits the scale; e.g. content
        				// 300x400 and drawable 200x100 give factors 1.5 and 4, so min picks 1.5.
        				double ratio = (heightMode == MeasureSpec.UNSPECIFIED) ? Math.abs(cWidth/intrinsicWidth) : Math.min(Math.abs(cWidth/intrinsicWidth), Math.abs(cHeight/intrinsicHeight));
        				// Adding 0.5 before the int cast rounds to the nearest pixel, so that
        				// example gives 300x150.
        				int scaledWidth = (int)(intrinsicWidth * ratio + 0.5);
        				int scaledHeight = (int)(intrinsicHeight * ratio + 0.5);
        				super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight + paddingHeight, MeasureSpec.EXACTLY));
        			} else {
        				//cannot change the size, so just maintain the existing dimensons:
        				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        			}
        		} else if(adjustWidth) {
        			final double intrinsicWidth = drawable.getIntrinsicWidth();
        			final double intrinsicHeight = drawable.getIntrinsicHeight();
        			if(intrinsicWidth > 0) {
        				// Height is derived from the content width; content width 300 with a
        				// 200x100 drawable gives 150, and the incoming width spec is kept.
        				int scaledHeight = (int)(0.5 + cWidth * intrinsicHeight / intrinsicWidth);
        				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight + paddingHeight, MeasureSpec.EXACTLY));
        			} else {
        				//cannot change the size, so just maintain the existing dimensons:
        				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        			}
        		} else if(adjustHeight) {
        			final double intrinsicWidth = drawable.getIntrinsicWidth();
        			final double intrinsicHeight = drawable.getIntrinsicHeight();
        			if(intrinsicHeight > 0) {
        				// Width is derived from the content height in the same way, and the
        				// incoming height spec is kept.
        				int scaledWidth = (int)(0.5 + cHeight * intrinsicWidth / intrinsicHeight);
        				super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        			} else {
        				//cannot change the size, so just maintain the existing dimensons:
        				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        			}
        		} else {
        			//leave as is:
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else {
        		//leave as is:
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        }
}

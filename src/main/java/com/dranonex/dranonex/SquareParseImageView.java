package com.dranonex.dranonex;

import android.content.Context;
import android.util.AttributeSet;

import com.parse.ParseImageView;

/**
 * A ParseImageView whose height always equals its width, for the square photos and thumbnails of
 * the lists. It is inflated from XML, hence the three constructors.
 */
public class SquareParseImageView extends ParseImageView {

	public SquareParseImageView(Context context) {
		super(context);
	}

	public SquareParseImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public SquareParseImageView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measured width decides both sides.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}

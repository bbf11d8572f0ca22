/*
 * GridView that can report its full content height, so that it shows every row when placed inside
 * a scrolling parent.
 */
package com.hs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid that, once expanded, is as tall as all its rows, so that it can sit inside a ScrollView.
 */
public class ExpandableHeightGridView extends GridView {

	/**
	 * False by default, so the grid measures like a normal GridView.
	 */
	private boolean expanded = false;

	public ExpandableHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a huge bound lets GridView measure every row. The shift keeps the number
		// within the size bits, because MeasureSpec keeps the mode in the top two bits. When not
		// expanded, the parent's spec is used unchanged.
		super.onMeasure(widthMeasureSpec, expanded ? MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST) : heightMeasureSpec);
	}
}

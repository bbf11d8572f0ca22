/*
 * Makes a handle view toggle a contents view between a fixed height and zero height when clicked.
 */
package com.mirono.util;

import android.view.View;
import android.view.ViewGroup;

public class Drawer implements View.OnClickListener {

	/**
	 * Starts false, so the first click collapses. Only onClick flips it, so after a direct expand
	 * or collapse call the next click still acts on the old flag.
	 */
	private boolean isCollapsed = false;
	private View handle, contents;
	private int contentHeight;
	
	public Drawer(View handle, View contents, int contentHeight) {
		this.handle = handle;
		this.contents = contents;
		this.contentHeight = contentHeight;
		
		this.handle.setOnClickListener(this);
	}
	
	public void expand() {
		ViewGroup.LayoutParams p = contents.getLayoutParams();
		p.height = contentHeight;
		contents.setLayoutParams(p);
		contents.invalidate();
	}
	
	public void collapse() {
		ViewGroup.LayoutParams p = contents.getLayoutParams();
		p.height = 0;
		contents.setLayoutParams(p);
		contents.invalidate();
	}
	
	public void onClick(View v) {
		if (isCollapsed) {
			expand();
		} else {
			collapse();
		}
		isCollapsed = !isCollapsed;
	}
	
}

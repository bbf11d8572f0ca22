/*
 * Vertical LinearLayout that holds pairs of handle and content views. add collects pairs, reload
 * puts them on screen and wires the clicks, and setSelectedIndex shows one content at a time. Call
 * reload after adding, and set the listener first if it should hear the initial selection.
 */
package com.hs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Accordion of panels, each a handle and its contents, stacked in the order they were added. Only
 * the selected panel shows its contents, in the height the handles leave. A tap on a handle
 * selects its panel; each selection is passed to the listener.
 */
public class VerticalMenu extends LinearLayout {

	public interface IMenuChangedListener {
		void onMenuChanged(int menuIndex, View handle);
	}

	private ArrayList<View> handles = new ArrayList<View>();
	private ArrayList<View> contents = new ArrayList<View>();
	/**
	 * Set only by setSelectedIndex, which does not range-check it.
	 */
	private int selectedIndex = 0;
	private IMenuChangedListener listener;

	public VerticalMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void add(View handle, View content) {
		handles.add(handle);
		contents.add(content);
	}

	/**
	 * Lays out the added panels and selects the first.
	 */
	public void reload() {
		// Clears earlier children so that reload can run again after more add calls. Re-adding
		// views that already sit in this layout would otherwise throw.
		removeAllViews();
		for (int i = 0; i < handles.size(); i++) {
			// Copied to a final local so that each click listener keeps its own index.
			final int index = i;
			handles.get(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelectedIndex(index);
				}
			});
			addView(handles.get(i));
			// Height 0 with weight 1 gives the content all the space the handles leave. Hidden
			// contents are GONE and take no space.
			addView(contents.get(i), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
		setSelectedIndex(0);
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
		for (int i = 0; i < contents.size(); i++) {
			contents.get(i).setVisibility(i == index ? VISIBLE : GONE);
		}
		if (listener != null) {
			// Called on every selection, including a repeat of the current panel and the initial
			// one from reload.
			listener.onMenuChanged(index, handles.get(index));
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setOnMenuChangedListener(IMenuChangedListener listener) {
		this.listener = listener;
	}
}

/*
 * Keeps a TextView marquee scrolling without real focus by claiming focus at all times and passing
 * on focus gains but never losses.
 */
package com.galravik.usaclassicrockradio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// always report focus so the marquee keeps scrolling
	@Override public boolean isFocused()
	{
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		// A loss of view focus is dropped, so TextView never runs its lose-focus handling and the
		// marquee keeps going.
		if (focused)
			super.onFocusChanged(true, direction, previouslyFocusedRect);
	}

	@Override public void onWindowFocusChanged(boolean focused)
	{
		// Window focus works the same way: only gains reach TextView.
		if (focused)
			super.onWindowFocusChanged(true);
	}
}

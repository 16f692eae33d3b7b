/*
 * Paints a scrim drawable over the four edge strips given by the window insets, on top of the
 * laid-out children, leaving the middle clear. The drawable comes from the first attribute of the
 * ScrimInsetsFrameLayout styleable, and drawing stays off until fitSystemWindows stores a copy of
 * the insets and turns it on when a drawable exists. The drawable's callback follows attachment,
 * so it can request redraws only while the view is in a window.
 */
package com.galravik.usaclassicrockradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/*
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and
 * navigation bars, overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout
{
    /**
     * Reused for every strip so draw() allocates nothing per frame.
     */
    private Rect bounds = new Rect();
    /**
     * Null until the first fitSystemWindows call; draw() paints no scrim before then.
     */
    private Rect insets;
    private Drawable scrimDrawable;
    private OnInsetsCallback insetsCallback;
 
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }
 
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }
 
    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        
        if (a != null)
        {
	        // Index 0 is the first attribute of the styleable; setWillNotDraw(true) skips drawing
	        // until insets arrive.
	        scrimDrawable = a.getDrawable(0);
	        a.recycle();
	        setWillNotDraw(true);
        }
    }
 
    @Override public void draw(Canvas canvas)
    {
        // Children draw first, so the scrim lies over them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        
        if (insets != null && scrimDrawable != null)
        {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips on the visible edges when content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());
            
            bounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);
            
            bounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Side strips span only between the top and bottom strips so corners are painted once;
            // a 1080 by 1920 view with top 63, bottom 126 and left 0 gets a zero-width left strip
            // from y 63 to 1794.
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);
            
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);
            
            canvas.restoreToCount(sc);
        }
    }
 
    @Override protected boolean fitSystemWindows(Rect insets)
    {
        // Copied so later changes to the caller's Rect don't move the strips; returning true
        // consumes the insets, so children are not padded for them.
        this.insets = new Rect(insets);
 
        setWillNotDraw(scrimDrawable == null);
 
        // Redraws on the next animation frame with the new insets.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        
        return true;
    }
 
    @Override protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        if (scrimDrawable != null)
        {
            // Lets an animated or changing drawable invalidate this view; cleared on detach so the
            // drawable stops pointing at it.
            scrimDrawable.setCallback(this);
        }
    }
 
    @Override protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        
        if (scrimDrawable != null)
        {
            scrimDrawable.setCallback(null);
        }
    }
 
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }
 
    public interface OnInsetsCallback
    {
    }
}

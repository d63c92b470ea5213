/*
 * A ViewPager whose swiping can be switched off at runtime with setPagingEnabled. While it is
 * disabled, both touch handlers return false, so the pager neither turns pages nor intercepts
 * gestures meant for its children.
 */
package nl.norrotor.jobtease.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {

    private boolean isSwipeEnabled = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isInEditMode() {
    	return false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.isSwipeEnabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.isSwipeEnabled ? super.onInterceptTouchEvent(event) : false;
    }

    public void setPagingEnabled(boolean isSwipeEnabled) {
        this.isSwipeEnabled = isSwipeEnabled;
    }
}

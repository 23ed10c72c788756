/*
 * A ListView whose touch scrolling can be switched off at run time: while mScrollable is false it
 * neither intercepts touches from its children nor accepts the down event that starts a gesture,
 * so a drag never begins.
 */
package com.solrelio.deamon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ClassCustomListView extends ListView {

    private boolean mScrollable = true;

    public ClassCustomListView(Context context) {
        super(context);
    }

    public ClassCustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClassCustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isEnableScrolling() {
        return mScrollable;
    }

    public void setEnableScrolling(boolean value) {
        mScrollable = value;
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        return isEnableScrolling() ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled  = true;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //Disable touch gesture for ListViews
                handled =  (mScrollable) ? super.onTouchEvent(ev) : mScrollable;
                break;

            default:
                handled = super.onTouchEvent(ev);
                break;
        }

        return handled;
    }

}

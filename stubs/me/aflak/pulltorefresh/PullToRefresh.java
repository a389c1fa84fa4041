/*
 * Replacement for the me.aflak PullToRefresh library (not served by any registry): a layout around
 * a list. Pulling the list down from its top further than setSlide() pixels calls onRefresh().
 */
package me.aflak.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A touch starting at the list's top with no refresh pending is taken over once it moves down; the
 * list slides by half the drag, and release after more than slide pixels (300 by default) calls
 * onRefresh until refreshComplete.
 */
public class PullToRefresh extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private ListView listView;
    private OnRefreshListener listener;
    private int slide = 300;
    private float startY = -1;
    private boolean refreshing;

    public PullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setSlide(int slide) {
        this.slide = slide;
    }

    public void refreshComplete() {
        refreshing = false;
        listView.setTranslationY(0);
    }

    private boolean isListAtTop() {
        return listView.getChildCount() == 0
                || (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = isListAtTop() && !refreshing ? event.getY() : -1;
        }
        return startY >= 0 && event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getY() > startY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (startY < 0) {
            return false;
        }
        float pulled = event.getY() - startY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                listView.setTranslationY(Math.max(0, pulled / 2));
                return true;
            case MotionEvent.ACTION_UP:
                startY = -1;
                if (pulled > slide && listener != null) {
                    refreshing = true;
                    listener.onRefresh();
                } else {
                    listView.setTranslationY(0);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                startY = -1;
                listView.setTranslationY(0);
                return true;
        }
        return true;
    }
}

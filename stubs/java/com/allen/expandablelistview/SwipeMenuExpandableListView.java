// Stand-in for the swipe-menu expandable list library's list view: dragging a row to the left
// slides its menu into view; a tap on a menu button reports the row and the button's index to the
// listener. Taps and long presses that do not drag go to the ExpandableListView as usual.
package com.allen.expandablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.baoyz.swipemenulistview.SwipeMenu;

public class SwipeMenuExpandableListView extends ExpandableListView {

    public interface OnMenuItemClickListenerForExpandable {
        boolean onMenuItemClick(int groupPosition, int childPosition, SwipeMenu menu, int index);
    }

    private final int touchSlop;
    private SwipeMenuExpandableCreator menuCreator;
    private OnMenuItemClickListenerForExpandable menuItemClickListener;
    private SwipeMenuLayout touchedRow;
    private SwipeMenuLayout openRow;
    private float downX;
    private float downY;
    private float startOffset;
    private boolean swiping;

    public SwipeMenuExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuExpandableCreator creator) {
        menuCreator = creator;
    }

    SwipeMenuExpandableCreator getMenuCreator() {
        return menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListenerForExpandable listener) {
        menuItemClickListener = listener;
    }

    void onMenuItemClick(int groupPosition, int childPosition, SwipeMenu menu, int index) {
        openRow = null;
        if (menuItemClickListener != null) {
            // The listener's boolean result is ignored here, and the row has already been closed
            // by its button; in the swipe-menu library a true result keeps the menu open.
            menuItemClickListener.onMenuItemClick(groupPosition, childPosition, menu, index);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            swiping = false;
            touchedRow = rowAt(ev.getX(), ev.getY());
            if (openRow != null && openRow != touchedRow) {
                openRow.setOffset(0);
                openRow = null;
            }
            startOffset = touchedRow != null ? touchedRow.getOffset() : 0;
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = ev.getX() - downX;
            if (!swiping && touchedRow != null && touchedRow.hasMenu() && Math.abs(dx) > touchSlop
                    && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                swiping = true;
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            if (swiping) {
                touchedRow.setOffset(startOffset + dx);
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (swiping) {
                swiping = false;
                // The row jumps straight to fully open or closed here, while the swipe-menu
                // library scrolls it there with an animation.
                openRow = touchedRow.settle() ? touchedRow : null;
                return true;
            }
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private SwipeMenuLayout rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        return row instanceof SwipeMenuLayout ? (SwipeMenuLayout) row : null;
    }
}

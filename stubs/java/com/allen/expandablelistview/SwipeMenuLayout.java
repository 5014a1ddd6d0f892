// Part of the swipe-menu expandable list stand-in: one row, its content with the menu buttons
// hidden to its right; an offset from 0 to minus the menu's width slides them into view.
package com.allen.expandablelistview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuItem;

class SwipeMenuLayout extends FrameLayout {

    private final LinearLayout menuView;
    private View content;
    private SwipeMenu menu;
    private float offset;

    SwipeMenuLayout(Context context) {
        super(context);
        menuView = new LinearLayout(context);
        addView(menuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
    }

    View getContent() {
        return content;
    }

    void setContent(View view) {
        if (content != view) {
            if (content != null) {
                removeView(content);
            }
            content = view;
            addView(view, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Shows the menu's buttons; a tap on button i calls the list's listener with index i. */
    void setMenu(SwipeMenu swipeMenu, final SwipeMenuExpandableListView list, final int groupPosition, final int childPosition) {
        menu = swipeMenu;
        menuView.removeAllViews();
        for (int i = 0; i < swipeMenu.getMenuItems().size(); i++) {
            SwipeMenuItem item = swipeMenu.getMenuItems().get(i);
            ImageView button = new ImageView(getContext());
            button.setBackgroundDrawable(item.getBackground());
            button.setImageResource(item.getIcon());
            button.setScaleType(ImageView.ScaleType.CENTER);
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOffset(0);
                    list.onMenuItemClick(groupPosition, childPosition, menu, index);
                }
            });
            menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setOffset(0);
    }

    boolean hasMenu() {
        return menu != null && !menu.getMenuItems().isEmpty();
    }

    float getOffset() {
        return offset;
    }

    void setOffset(float newOffset) {
        offset = Math.max(-menuView.getWidth(), Math.min(0, newOffset));
        if (content != null) {
            content.setTranslationX(offset);
        }
        menuView.setTranslationX(menuView.getWidth() + offset);
    }

    /** Opens the menu fully when more than half of it shows, else closes it; true when open. */
    boolean settle() {
        boolean open = menuView.getWidth() > 0 && offset < -menuView.getWidth() / 2f;
        setOffset(open ? -menuView.getWidth() : 0);
        return open;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setOffset(offset);
    }
}

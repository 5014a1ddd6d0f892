// Stand-in for the swipe-menu expandable list library's adapter base: wraps each row the subclass
// makes in a SwipeMenuLayout that carries the row's swipe menu.
package com.allen.expandablelistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.baoyz.swipemenulistview.ContentViewWrapper;
import com.baoyz.swipemenulistview.SwipeMenu;

public abstract class BaseSwipeMenuExpandableListAdapter extends BaseExpandableListAdapter {

    public abstract ContentViewWrapper getGroupViewAndReUsable(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent);

    public abstract ContentViewWrapper getChildViewAndReUsable(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent);

    public abstract boolean isGroupSwipable(int groupPosition);

    public abstract boolean isChildSwipable(int groupPosition, int childPosition);

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        SwipeMenuLayout row = reuse(convertView, parent);
        ContentViewWrapper wrapper = getGroupViewAndReUsable(groupPosition, isExpanded, reusableContent(row), parent);
        return bind(row, wrapper, parent, getGroupType(groupPosition), true, isGroupSwipable(groupPosition), groupPosition, -1);
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        SwipeMenuLayout row = reuse(convertView, parent);
        ContentViewWrapper wrapper = getChildViewAndReUsable(groupPosition, childPosition, isLastChild, reusableContent(row), parent);
        return bind(row, wrapper, parent, getChildType(groupPosition, childPosition), false,
                isChildSwipable(groupPosition, childPosition), groupPosition, childPosition);
    }

    private SwipeMenuLayout reuse(View convertView, ViewGroup parent) {
        return convertView instanceof SwipeMenuLayout ? (SwipeMenuLayout) convertView : new SwipeMenuLayout(parent.getContext());
    }

    private View reusableContent(SwipeMenuLayout row) {
        return row.getContent() != null && Boolean.TRUE.equals(row.getTag()) ? row.getContent() : null;
    }

    private View bind(SwipeMenuLayout row, ContentViewWrapper wrapper, ViewGroup parent, int viewType, boolean group,
            boolean swipable, int groupPosition, int childPosition) {
        row.setContent(wrapper.getView());
        row.setTag(wrapper.isReUsable());
        SwipeMenu menu = new SwipeMenu(viewType);
        if (swipable && parent instanceof SwipeMenuExpandableListView) {
            SwipeMenuExpandableListView list = (SwipeMenuExpandableListView) parent;
            if (list.getMenuCreator() != null) {
                if (group) {
                    list.getMenuCreator().createGroup(menu);
                } else {
                    list.getMenuCreator().createChild(menu);
                }
            }
            row.setMenu(menu, list, groupPosition, childPosition);
        }
        return row;
    }
}

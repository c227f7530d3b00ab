/*
 * Sets an ExpandableListView's layout height to the total height of every row it currently shows.
 * That is each group header plus the children of expanded groups, with dividers between them. The
 * height is fixed at the moment of the call, so it must be called again after groups expand or
 * collapse or the data changes.
 */
package pl.dordero.spedycja.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class ExpandableListUtils {

    public static void setListHeight(ExpandableListView myList) {
        int totalHeight = 0;
        int shownGroupsNr = 0;
        ExpandableListAdapter listAdapter = myList.getExpandableListAdapter();
        // Without an adapter, the layout params are left unchanged.
        if (listAdapter != null) {
            for (int i = 0; i < listAdapter.getGroupCount(); i++) {
                boolean shown = myList.isGroupExpanded(i);
                View listItem = listAdapter.getGroupView(i, shown, null, myList);
                // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural size,
                // unconstrained by the list's width.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
                // Despite its name, this counts every visible row, children included, because it
                // drives the divider count.
                shownGroupsNr++;
    
                if (shown) {
                    for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                        View listChildItem = listAdapter.getChildView(i, j, false, null, myList);
                        listChildItem.measure(0, 0);
                        totalHeight += listChildItem.getMeasuredHeight();
                        shownGroupsNr++;
                    }
                }
            }
    
            ViewGroup.LayoutParams params = myList.getLayoutParams();
            // n rows have n - 1 dividers. For example, three 48 px rows with a 2 px divider give
            // 144 + 4 = 148.
            params.height = totalHeight + (myList.getDividerHeight() * (shownGroupsNr - 1));
            myList.setLayoutParams(params);
            myList.requestLayout();
        }
    }

}

/*
 * TabHost that keeps its own ordered list of the tab specs added through addTab. This makes
 * positional insert and removal by tag possible. Both operations reset to the first tab, clear
 * every tab, and re-add the specs in the new order through addTab, which rebuilds the list as it
 * goes. The list matches the tabs shown only while tabs are added through addTab or these helpers.
 */
package pl.dordero.spedycja.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

public class ExtendedTabHost extends TabHost {

    /**
     * Kept in tab order; the addTab override appends to it after the superclass adds the tab.
     */
    private List<TabHost.TabSpec> tabSpecs = new ArrayList<TabHost.TabSpec>(2);

    public ExtendedTabHost(Context context) {
        super(context);
    }

    public ExtendedTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addTab(TabHost.TabSpec tabSpec) {
        super.addTab(tabSpec);
        tabSpecs.add(tabSpec);
    }

    public void addTabAtIndex(TabHost.TabSpec tabSpecToAdd, int index) {
        // An index past the end simply appends. An index equal to the size goes through the
        // rebuild and also lands last. For example, with 2 tabs, index 5 appends, and index 2
        // rebuilds with the new tab third.
        if (tabSpecs.size() < index) {
            addTab(tabSpecToAdd);
        }
        else {
            // The selection moves to the first tab before everything is cleared, and the rebuilt
            // host starts with the first tab current.
            setCurrentTab(0);
            clearAllTabs();
            // A copy is needed because addTab re-appends to tabSpecs, which is emptied before the
            // loop.
            List<TabHost.TabSpec> copiedTabSpecs = new ArrayList<TabHost.TabSpec>(tabSpecs.size());
            for (TabHost.TabSpec tabSpec : tabSpecs) {
                copiedTabSpecs.add(tabSpec);
            }
            tabSpecs.clear();
            boolean alreadyAdded = false;
            // Runs size + 1 times; positions after the insertion point read one slot back in the
            // copy. For example, with [A, B] and index 1 the result is i=0 A, i=1 new, i=2 B,
            // giving [A, new, B].
            for (int i = 0; i < copiedTabSpecs.size() + 1; i++) {
                if (i == index) {
                    addTab(tabSpecToAdd);
                    alreadyAdded = true;
                }
                else {
                    addTab(copiedTabSpecs.get(i - (alreadyAdded ? 1 : 0)));
                }
            }
        }
    }

    public void removeTabByTag(String tag) {
        // Only the first spec with a matching tag is removed. With no match, the same tabs are
        // rebuilt anyway, and the first tab becomes current.
        int deleteIndex = -1;
        for (int i = 0; i < tabSpecs.size(); i++) {
            if (tabSpecs.get(i).getTag().equals(tag)) {
                deleteIndex = i;
                break;
            }
        }
        if (deleteIndex != -1) {
            tabSpecs.remove(deleteIndex);
        }

        setCurrentTab(0);
        clearAllTabs();

        List<TabHost.TabSpec> copiedTabSpecs = new ArrayList<TabHost.TabSpec>(tabSpecs.size());
        for (TabHost.TabSpec tabSpec : tabSpecs) {
            copiedTabSpecs.add(tabSpec);
        }
        tabSpecs.clear();

        for (TabHost.TabSpec tabSpec : copiedTabSpecs) {
            addTab(tabSpec);
        }
    }
}

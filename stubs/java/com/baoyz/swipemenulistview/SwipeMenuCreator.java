// Stand-in for SwipeMenuListView's menu factory: fills the menu of a row of the given view type.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}

package com.jakewharton.rxbinding.support.v7.recyclerview.kotlin;

final public class R {
  private R(){}

  public static final class dimen {
    private dimen() {
    }

    public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f050066;
  }

  public static final class id {
    private id() {
    }

    public static final int item_touch_helper_previous_elevation = 0x7f070058;
  }

  public static final class styleable {
    private styleable() {
    }

    public static final int[] RecyclerView = { android.R.attr.orientation, R.attr.layoutManager, R.attr.reverseLayout, R.attr.spanCount, R.attr.stackFromEnd };

    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_layoutManager = 1;
    public static final int RecyclerView_reverseLayout = 2;
    public static final int RecyclerView_spanCount = 3;
    public static final int RecyclerView_stackFromEnd = 4;
  }

  public static final class attr {
    private attr() {
    }

    public static final int layoutManager = 0x7f020097;
    public static final int reverseLayout = 0x7f020103;
    public static final int spanCount = 0x7f02010f;
    public static final int stackFromEnd = 0x7f020115;
  }
}

package androidx.recyclerview;

/** RecyclerView 库的 Android 资源 ID。 */
public final class R {
    private R() {
    }

    /** RecyclerView 相关的 XML 属性标识。 */
    public static final class attr {
        /** 启用或关闭 RecyclerView 快速滚动。 */
        public static int fastScrollEnabled = 2130903168;
        /** 快速滚动的水平拖动条。 */
        public static int fastScrollHorizontalThumbDrawable = 2130903169;
        /** 快速滚动的水平轨道。 */
        public static int fastScrollHorizontalTrackDrawable = 2130903170;
        /** 快速滚动的垂直拖动条。 */
        public static int fastScrollVerticalThumbDrawable = 2130903171;
        /** 快速滚动的垂直轨道。 */
        public static int fastScrollVerticalTrackDrawable = 2130903172;
        /** XML 中用于选择 RecyclerView 的布局管理器。 */
        public static int layoutManager = 2130903204;
        /** RecyclerView 的默认样式属性。 */
        public static int recyclerViewStyle = 2130903253;
        /** 是否反向布局。 */
        public static int reverseLayout = 2130903254;
        /** 跨度数量。 */
        public static int spanCount = 2130903267;
        /** 是否从布局尾部开始填充内容。 */
        public static int stackFromEnd = 2130903273;

        private attr() {
        }
    }

    /** RecyclerView 相关的尺寸资源。 */
    public static final class dimen {
        /** 快速滚动轨道和拖动条的默认厚度。 */
        public static int fastscroll_default_thickness = 2131099738;
        /** 快速滚动的边距。 */
        public static int fastscroll_margin = 2131099739;
        /** 快速滚动的最小范围。 */
        public static int fastscroll_minimum_range = 2131099740;
        /** 拖拽时每帧的最大滚动量。 */
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131099748;
        /** 滑动脱离的最大速度。 */
        public static int item_touch_helper_swipe_escape_max_velocity = 2131099749;
        /** 滑动脱离的速度。 */
        public static int item_touch_helper_swipe_escape_velocity = 2131099750;

        private dimen() {
        }
    }

    /** RecyclerView 相关的视图标识。 */
    public static final class id {
        /** 保存项目视图之前的高程。 */
        public static int item_touch_helper_previous_elevation = 2131230838;

        private id() {
        }
    }

    /** RecyclerView 的样式属性数组及其索引。 */
    public static final class styleable {
        /** TypedArray 的索引 0：android:orientation。 */
        public static int RecyclerView_android_orientation;
        /** TypedArray 的索引 1：android:clipToPadding。 */
        public static int RecyclerView_android_clipToPadding = 1;
        /** TypedArray 的索引 2：android:descendantFocusability。 */
        public static int RecyclerView_android_descendantFocusability = 2;
        /** TypedArray 的索引 3：RecyclerView 快速滚动开关。 */
        public static int RecyclerView_fastScrollEnabled = 3;
        /** TypedArray 的索引 4：水平拖动条资源。 */
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        /** TypedArray 的索引 5：水平轨道资源。 */
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        /** TypedArray 的索引 6：垂直拖动条资源。 */
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        /** TypedArray 的索引 7：垂直轨道资源。 */
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        /** TypedArray 的索引 8：布局管理器。 */
        public static int RecyclerView_layoutManager = 8;
        /** TypedArray 的索引 9：反向布局标志。 */
        public static int RecyclerView_reverseLayout = 9;
        /** TypedArray 的索引 10：跨度数量。 */
        public static int RecyclerView_spanCount = 10;
        /** TypedArray 的索引 11：从尾部填充标志。 */
        public static int RecyclerView_stackFromEnd = 11;
        /** RecyclerView 的 styleable 属性数组。 */
        public static int[] RecyclerView = new int[] {
                16842948,
                16842987,
                16842993,
                2130903168,
                2130903169,
                2130903170,
                2130903171,
                2130903172,
                2130903204,
                2130903254,
                2130903267,
                2130903273
        };

        private styleable() {
        }
    }
}

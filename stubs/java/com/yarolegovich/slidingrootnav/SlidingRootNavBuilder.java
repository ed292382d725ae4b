package com.yarolegovich.slidingrootnav;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.yarolegovich.slidingrootnav.callback.DragStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the sliding-root-nav library's builder: inject() wraps the activity's content view
 * in a FrameLayout holding the menu layout behind the content; the returned SlidingRootNav moves
 * the content aside by the drag distance to open the menu. The toolbar, if given, gets a menu
 * button that toggles it.
 */
public class SlidingRootNavBuilder {
    private static final int DEFAULT_DRAG_DISTANCE_DP = 180;

    private final Activity activity;
    private int menuLayoutRes;
    private SlideGravity gravity = SlideGravity.LEFT;
    private int dragDistance = DEFAULT_DRAG_DISTANCE_DP;
    private Toolbar toolbar;
    private final List<DragStateListener> dragStateListeners = new ArrayList<>();

    public SlidingRootNavBuilder(Activity activity) {
        this.activity = activity;
    }

    public SlidingRootNavBuilder withMenuLayout(int layoutResId) {
        this.menuLayoutRes = layoutResId;
        return this;
    }

    public SlidingRootNavBuilder withGravity(SlideGravity gravity) {
        this.gravity = gravity;
        return this;
    }

    /** @param dp how far the content moves when the menu opens, in dp */
    public SlidingRootNavBuilder withDragDistance(int dp) {
        this.dragDistance = dp;
        return this;
    }

    public SlidingRootNavBuilder withToolbarMenuToggle(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    public SlidingRootNavBuilder addDragStateListener(DragStateListener listener) {
        dragStateListeners.add(listener);
        return this;
    }

    public SlidingRootNav inject() {
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        View content = contentParent.getChildCount() > 0 ? contentParent.getChildAt(0) : null;
        if (content != null) {
            contentParent.removeView(content);
        }

        FrameLayout root = new FrameLayout(activity);
        View menu = LayoutInflater.from(activity).inflate(menuLayoutRes, root, false);
        root.addView(menu);
        if (content != null) {
            root.addView(content);
        }
        contentParent.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        float px = dragDistance * activity.getResources().getDisplayMetrics().density;
        final SlidingRootNav nav = new SlidingRootNav(menu, content,
                gravity.direction * px, dragStateListeners);

        if (toolbar != null) {
            toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (nav.isMenuOpened())
                        nav.closeMenu();
                    else
                        nav.openMenu();
                }
            });
        }
        return nav;
    }
}

package com.yarolegovich.slidingrootnav;

import android.view.View;

import com.yarolegovich.slidingrootnav.callback.DragStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the sliding-root-nav library's handle on an injected menu: opening moves the
 * content by the drag distance toward the gravity (at once, no animation) and shows the menu
 * behind it; closing puts the content back and hides the menu. Each change tells the drag-state
 * listeners (onDragStart, then onDragEnd with the new state).
 */
public class SlidingRootNav {
    private final View menu;
    private final View content;
    private final float openTranslation;
    private final List<DragStateListener> listeners;
    private boolean opened;

    SlidingRootNav(View menu, View content, float openTranslation, List<DragStateListener> listeners) {
        this.menu = menu;
        this.content = content;
        this.openTranslation = openTranslation;
        this.listeners = new ArrayList<>(listeners);
        menu.setVisibility(View.INVISIBLE);
    }

    public boolean isMenuOpened() {
        return opened;
    }

    public void openMenu() {
        moveTo(true);
    }

    public void closeMenu() {
        moveTo(false);
    }

    private void moveTo(boolean open) {
        if (opened == open)
            return;
        for (DragStateListener listener : listeners)
            listener.onDragStart();
        opened = open;
        if (open)
            menu.setVisibility(View.VISIBLE);
        if (content != null)
            content.setTranslationX(open ? openTranslation : 0F);
        if (!open)
            menu.setVisibility(View.INVISIBLE);
        for (DragStateListener listener : listeners)
            listener.onDragEnd(open);
    }
}

package com.yarolegovich.slidingrootnav.callback;

/**
 * Stand-in for the sliding-root-nav library's drag-state callback: told when the content starts
 * to move and when it has stopped, with the menu's state then.
 */
public interface DragStateListener {
    void onDragStart();

    void onDragEnd(boolean isMenuOpened);
}

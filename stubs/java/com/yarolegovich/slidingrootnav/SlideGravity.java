package com.yarolegovich.slidingrootnav;

/**
 * Stand-in for the sliding-root-nav library's gravity: the side the menu sits on. The content
 * slides toward that side's opposite: LEFT moves it right (+x), RIGHT moves it left (-x).
 */
public enum SlideGravity {
    LEFT(1),
    RIGHT(-1);

    final int direction;

    SlideGravity(int direction) {
        this.direction = direction;
    }
}

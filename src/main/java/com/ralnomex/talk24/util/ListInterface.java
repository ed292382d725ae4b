/*
 * Click callback for lists, passing the clicked item's model and position.
 */
package com.ralnomex.talk24.util;

public interface ListInterface {
    void onListItemClick(Object model, int position);
}

/*
 * Callback given the id of a newly added call log entry.
 */
package org.welrivel.sdk;

public interface OnCallLogAddedListener {

    public void onCallLogAdded(long id);
}

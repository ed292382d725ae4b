/*
 * Callback for hold state changes; the nested enum pairs each state with an integer code and maps
 * codes back to states.
 */
package org.welrivel.sdk;

import java.util.EventListener;

public interface OnCallHeldListener extends EventListener {

    public void onCallHeld(HoldState state);

    public enum HoldState {
        NONE(0),
        ACTIVE(1),
        LOCAL_HOLD(2),
        REMOTE_HOLD(3),
        ERROR(4);

        private int value;

        private HoldState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over all constants; an unknown code such as 7 matches nothing and yields
         * null, so callers must check.
         */
        public static HoldState getByValue(int value) {
            for (HoldState state : HoldState.values()) {
                if (state.getValue() == value) {
                    return state;
                }
            }
            return null;
        }
    }
}

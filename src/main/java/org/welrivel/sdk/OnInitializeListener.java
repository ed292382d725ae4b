/*
 * Callback for initialization progress; each report carries a state and a message, and the nested
 * enum maps its codes 1 to 5 back to states.
 */
package org.welrivel.sdk;

import java.util.EventListener;

public interface OnInitializeListener extends EventListener {

    public static final String INITIALSZE_STATE = "init_state";

    public void onInitializeState(InitializeState state, String message);

    public static enum InitializeState {
        START(1), INFO(2), WARNING(3), SUCCESS(4), FAIL(5);

        private int value;

        private InitializeState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Overloads the enum's built-in name lookup with an integer one; a code outside 1 to 5,
         * such as 0, returns null.
         */
        public static InitializeState valueOf(int value) {
            for (InitializeState status : InitializeState.values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return null;
        }
    }
}

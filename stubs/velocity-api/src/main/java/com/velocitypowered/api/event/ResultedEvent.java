// Stand-in of the Velocity API: only the members the plug-in calls, same package and signatures.
package com.velocitypowered.api.event;

import java.util.Optional;
import net.kyori.adventure.text.Component;

public interface ResultedEvent<R extends ResultedEvent.Result> {
    R getResult();

    void setResult(R result);

    interface Result {
        boolean isAllowed();
    }

    final class ComponentResult implements Result {
        private static final ComponentResult ALLOWED = new ComponentResult(null);
        private final Component reason;

        private ComponentResult(Component reason) {
            this.reason = reason;
        }

        @Override
        public boolean isAllowed() {
            return reason == null;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }

        public static ComponentResult allowed() {
            return ALLOWED;
        }

        /**
         * Passing null gives a result that counts as allowed, unlike Velocity, which rejects a
         * null reason in denied.
         */
        public static ComponentResult denied(Component reason) {
            return new ComponentResult(reason);
        }
    }
}

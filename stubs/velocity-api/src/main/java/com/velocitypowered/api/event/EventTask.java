// Stand-in of the Velocity API: only the members the plug-in calls, same package and signatures.
package com.velocitypowered.api.event;

import java.util.concurrent.CompletableFuture;

/** A task the proxy waits for before it hands the event on. */
public abstract class EventTask {
    /** The future the proxy waits for (the host's side of this type). */
    public abstract CompletableFuture<?> future();

    public static EventTask resumeWhenComplete(CompletableFuture<?> future) {
        return new EventTask() {
            @Override
            public CompletableFuture<?> future() {
                return future;
            }
        };
    }
}

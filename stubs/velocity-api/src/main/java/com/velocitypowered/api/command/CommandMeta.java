// Stand-in of the Velocity API: only the members the plug-in calls, same package and signatures.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {
    Collection<String> getAliases();

    interface Builder {
        CommandMeta build();
    }
}

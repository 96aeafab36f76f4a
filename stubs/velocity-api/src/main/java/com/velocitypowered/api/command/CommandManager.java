// Stand-in of the Velocity API: only the members the plug-in calls, same package and signatures.
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}

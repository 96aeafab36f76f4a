// Stand-in of the Velocity API: only the members the plug-in calls, same package and signatures.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}

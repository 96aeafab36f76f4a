// Stand-in of the Velocity API: only the members the plug-in calls, same package and signatures.
package com.velocitypowered.api.proxy.server;

/** The answer of a server to a ping; the plug-in reads nothing from it. */
public final class ServerPing {
}

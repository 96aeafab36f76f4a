// Stand-in of the Velocity API: only the members the plug-in calls, same package and signatures.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}

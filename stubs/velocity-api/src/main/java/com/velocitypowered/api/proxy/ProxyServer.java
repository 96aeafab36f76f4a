// Stand-in of the Velocity API: only the members the plug-in calls, same package and signatures.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import java.util.Collection;

public interface ProxyServer {
    Collection<RegisteredServer> getAllServers();

    CommandManager getCommandManager();

    Scheduler getScheduler();

    PluginManager getPluginManager();
}

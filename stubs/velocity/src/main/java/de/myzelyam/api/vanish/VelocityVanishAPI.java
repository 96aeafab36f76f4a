// Stand-in of PremiumVanish's Velocity API class: the one member the plug-in looks up by
// reflection. The stand-in proxy's console toggles the set.
package de.myzelyam.api.vanish;

import com.velocitypowered.api.proxy.Player;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class VelocityVanishAPI {

    /** Unique ids of the players the console made invisible. */
    public static final Set<UUID> INVISIBLE = ConcurrentHashMap.newKeySet();

    public static boolean isInvisible(Player player) {
        return INVISIBLE.contains(player.getUniqueId());
    }
}

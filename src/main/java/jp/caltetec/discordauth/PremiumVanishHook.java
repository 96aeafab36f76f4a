/*
 * Checks whether the PremiumVanish proxy plugin hides a player, using reflection so that this
 * plugin neither compiles nor runs against that plugin's API. The first call to isInvisible
 * triggers a lookup: find the plugin by id, load the API class through the plugin's own class
 * loader, and cache the static isInvisible Method. If the plugin is absent, the lookup fails, or
 * the call throws, the player is reported as visible.
 */
package jp.caltetec.discordauth;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.lang.reflect.Method;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * PremiumVanishの非表示状態を参照するための疎結合フック。
 */
final class PremiumVanishHook {

        private static final String PLUGIN_ID = "premiumvanish";
        /**
         * Loaded through the vanish plugin's class loader, not this class's, because that loader
         * owns the API class.
         */
        private static final String API_CLASS = "de.myzelyam.api.vanish.VelocityVanishAPI";

        private final ProxyServer server;
        private final Logger logger;
        /**
         * Stays null until resolution succeeds, and remains null for good if resolution fails.
         */
        private Method isInvisibleMethod;
        /**
         * Set only after a plugin instance has been found. While the plugin is absent, the lookup
         * is retried on every call.
         */
        private boolean initialized;

        PremiumVanishHook(ProxyServer server, Logger logger) {
                this.server = server;
                this.logger = logger;
        }

        /**
         * Calls the cached static method with a null receiver. Any lookup or call problem yields
         * false.
         */
        boolean isInvisible(Player player) {
                initializeIfAvailable();
                if (isInvisibleMethod == null) {
                        return false;
                }

                try {
                        return (Boolean) this.isInvisibleMethod.invoke(null, player);
                } catch (ReflectiveOperationException | RuntimeException error) {
                        this.logger.warn("PremiumVanishの非表示状態を取得できませんでした。", error);
                        return false;
                }
        }

        /**
         * Synchronized so that concurrent first calls do not resolve and log twice.
         */
        private synchronized void initializeIfAvailable() {
                if (this.initialized) {
                        return;
                }

                Optional<PluginContainer> container = this.server.getPluginManager().getPlugin(PLUGIN_ID);
                Optional<Object> pluginInstance = container.flatMap(PluginContainer::getInstance);
                // Returning before setting initialized lets a later call try again.
                if (pluginInstance.isEmpty()) {
                        return;
                }

                // Set before resolution, so a failed lookup is not retried and its warning is
                // logged only once.
                this.initialized = true;
                try {
                        ClassLoader pluginClassLoader = pluginInstance.get().getClass().getClassLoader();
                        Class<?> apiClass = Class.forName(API_CLASS, true, pluginClassLoader);
                        // Resolves the public method that takes a Velocity Player.
                        this.isInvisibleMethod = apiClass.getMethod("isInvisible", Player.class);
                        this.logger.info("PremiumVanish連携を有効化しました。非表示中のプレイヤーはサーバーステータスに表示されません。");
                } catch (ReflectiveOperationException | LinkageError error) {
                        this.logger.warn("PremiumVanish連携を初期化できませんでした。", error);
                }
        }
}

// Stand-in for the Floodgate API (GeyserMC; not served by any registry here): only what TalveRa reads by reflection.
package org.geysermc.floodgate;

import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;

/** The Floodgate plugin: publishes the API while enabled. The stand-in server loads it with its floodgate option. */
public final class FloodgatePlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        FloodgateApi.setInstance(new FloodgateApi());
    }

    @Override
    public void onDisable() {
        FloodgateApi.setInstance(null);
    }
}

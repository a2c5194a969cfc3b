// Stand-in for the Paper API (not the real paper-api, which no registry here serves): only what TalveRa calls.
package io.papermc.paper.plugin.configuration;

/** What a plugin's plugin.yml declares. */
public interface PluginMeta {

    String getName();

    String getVersion();
}

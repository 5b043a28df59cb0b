/*
 * Stand-in for the Paper API interface io.papermc.paper.plugin.configuration.PluginMeta, not the
 * real one.
 */
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {

    String getVersion();
}

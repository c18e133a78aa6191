// Stand-in for Paper's PluginMeta: what the plugin.yml says.
package io.papermc.paper.plugin.configuration;

import java.util.Map;

public class PluginMeta {
    public final Map<String, Object> yaml;

    public PluginMeta(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    public String getWebsite() {
        return (String) yaml.get("website");
    }
}

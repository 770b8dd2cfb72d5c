/*
 * Serializable plugin UI built from a PluginInfo and a list of element groups.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;

import java.util.List;

public class PluginUI implements java.io.Serializable {

    private PluginInfo pluginInfo;
    private List<PluginUIElementGroup> Groups;

    public PluginUI() {
        // Temporary instances exist only to register the PluginInfo and PluginUIElementGroup
        // aliases. pluginInfo and Groups stay null.
        PluginInfo pluginInfoInstance = new PluginInfo();
        XMLSerlizerManager.getInstance().RegisterClassAlias(
                pluginInfoInstance.getClass().getSimpleName(),
                pluginInfoInstance.getClass());

        PluginUIElementGroup PluginUIElementGroupInstance = new PluginUIElementGroup();
        XMLSerlizerManager.getInstance().RegisterClassAlias(
                PluginUIElementGroupInstance.getClass().getSimpleName(),
                PluginUIElementGroupInstance.getClass());

    }

    /**
     * Stores the arguments as given and registers no aliases.
     */
    public PluginUI(PluginInfo pluginInfo, List<PluginUIElementGroup> groups) {
        this.pluginInfo = pluginInfo;
        Groups = groups;
    }
}

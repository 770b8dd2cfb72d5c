/*
 * Serializable group of plugin UI elements with a group name, an indicator count and image data as
 * a string.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;

import java.util.List;

class PluginUIElementGroup implements java.io.Serializable
{
    private String GroupName;
    private List<PluginUIElement> UIElements;
    private int IndicatorCount;
    private String ImageBytes;

    public PluginUIElementGroup()
    {
        // Built only for its class: that class's simple name is registered as an alias with the
        // shared XML serializer manager, and the group's own fields stay null or zero.
        PluginUIElement pluginUIElement = new PluginUIElement();
        XMLSerlizerManager.getInstance().RegisterClassAlias(pluginUIElement.getClass().getSimpleName(), pluginUIElement.getClass());
    }

    public PluginUIElementGroup(String groupName, List<PluginUIElement> uiElements, int indicatorCount, String imageBytes)
    {
        GroupName = groupName;
        UIElements = uiElements;
        IndicatorCount = indicatorCount;
        ImageBytes = imageBytes;
    }
}

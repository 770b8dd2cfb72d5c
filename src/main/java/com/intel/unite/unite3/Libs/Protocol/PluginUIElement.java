/*
 * Serializable value object for one plugin UI element: an id, an element type, a name, a
 * description and image data held as a string.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.Definitions.ElementType;

import java.util.UUID;

class PluginUIElement implements java.io.Serializable
{
    private final UUID ElementId;
    private ElementType ElementType;
    private String Name;
    private String Description;
    private String ImageBytes;

    public PluginUIElement()
    {
        // Only the id is set here, to a fresh random UUID; type, name, description and image stay
        // null.
        ElementId = UUID.randomUUID();
    }

    public PluginUIElement(UUID elementId, ElementType elementType, String name, String description, String imageBytes)
    {
        ElementId = elementId;
        ElementType = elementType;
        Name = name;
        Description = description;
        ImageBytes = imageBytes;
    }
}

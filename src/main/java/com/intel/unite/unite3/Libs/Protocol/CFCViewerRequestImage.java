/*
 * Viewer image request naming a user and a ViewerRequestType. Both fields are final and set only
 * by the constructor, which also registers the XML alias.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.Definitions.ViewerRequestType;
import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;

import java.util.UUID;

public class CFCViewerRequestImage extends CFCCommand {

    private final UUID UserId;
    private final ViewerRequestType RequestType;

    public CFCViewerRequestImage(UUID nUserId, ViewerRequestType nRequestType) {
        XMLSerlizerManager.getInstance().RegisterClassAlias(
                this.getClass().getSimpleName(),
                this.getClass());

        UserId = nUserId;
        RequestType = nRequestType;
    }

    public static CFCViewerRequestImage ToCommand(String XML) {
        // The cast throws ClassCastException if the XML decodes to another type.
        return (CFCViewerRequestImage) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    @Override
    public byte[] ToData() {
        return super.ToData(this);
    }
}

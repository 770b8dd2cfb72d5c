/*
 * Base for remote-view commands and parser for their presentation payloads. The constructor gives
 * every subclass high priority, the all-f target id and one module id used as both source and
 * target. parsePresentation turns one presentation JSON object into a HubPresentation.
 */
package com.intel.unite.unite4.Commands;

import com.intel.unite.unite4.Libs.Definitions.PresentationOwnerType;
import com.intel.unite.unite4.Libs.Models.HubPresentation;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteViewCommand extends CFCCommand
{
    protected RemoteViewCommand()
    {
        this.Priority = CommandPriority.HIGH;
        this.TargetId = createProperUUID("ffffffff-ffff-ffff-ffff-ffffffffffff");

        this.TargetModuleId = createProperUUID("964767aa-99e7-42ff-bd0b-b2a030eb5658");
        this.SourceModuleId = createProperUUID("964767aa-99e7-42ff-bd0b-b2a030eb5658");
    }


    protected static HubPresentation parsePresentation(JSONObject pres) throws JSONException {

        HubPresentation p = new HubPresentation();

        p.FormattedName = pres.getString("FormattedName");
        p.FriendlyName = pres.getString("FriendlyName");
        p.Id = CFCCommand.createProperUUID(pres.getString("Id"));
        // isNull is true for a missing key as well as for JSON null, so either case falls through
        // to HubInfo. If HubInfo is also missing, getJSONObject throws JSONException.
        if (!pres.isNull("UserInfo")) {
            p.UserInfo = CFCCommand.parseUser(pres.getJSONObject("UserInfo"), true);
        }
        else {
            p.UserInfo = CFCCommand.parseUser(pres.getJSONObject("HubInfo"), false);
        }
        p.Height = (int) pres.getInt("Height");
        p.Width = (int) pres.getInt("Width");
        p.AllowAnnotations = (boolean) pres.getBoolean("AllowAnnotations");
        // OwnerType is read as an ordinal: 0 gives the first PresentationOwnerType constant. A
        // number past the last constant throws ArrayIndexOutOfBoundsException rather than
        // JSONException.
        p.OwnerType = PresentationOwnerType.values()[pres.getInt("OwnerType")];
        return p;
    }
}

/*
 * Plain data holder for one presentation on a hub, recording its owning user, size, names,
 * annotation permission and owner type.
 */
package com.intel.unite.unite4.Libs.Models;

import com.intel.unite.unite4.Libs.Definitions.PresentationOwnerType;

import java.util.UUID;

public class HubPresentation {
    public UUID Id;
    public boolean AllowAnnotations;
    public String FormattedName;
    public String FriendlyName;
    public HubUser UserInfo;
    public int Width;
    public int Height;
    public PresentationOwnerType OwnerType;

    public UUID getId() {
        return Id;
    }

}

/*
 * Describes a presentation change through whichever constructor is used: a presentation list, or a
 * presentation ID with a command and optionally the user ID.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.unite4.Libs.Models.HubPresentation;

import java.util.List;
import java.util.UUID;

public class OnPresentationChangeEventArgs extends EventArgsBase 
{

	 private List<HubPresentation> Presentations;
    public UUID PresentationId;
    public String Command;
    public UUID UserId;
    
    /**
     * All fields stay null.
     */
    public OnPresentationChangeEventArgs()
    {
    	
    }
    /**
     * PresentationId, Command and UserId stay null; the list lands in a private field.
     */
    public OnPresentationChangeEventArgs(List<HubPresentation> inP)
    {
        Presentations = inP;
    }

    /**
     * An ID alone yields Command "change" with UserId null.
     */
    public OnPresentationChangeEventArgs(UUID inPresentationId)
    {
        this(inPresentationId, "change");
    }

    public OnPresentationChangeEventArgs(UUID inPresentationId, String inCommand)
    { 
        PresentationId = inPresentationId;
        Command = inCommand;
    }

    public OnPresentationChangeEventArgs(UUID UserId,UUID inPresentationId, String inCommand)
    {
        PresentationId = inPresentationId;
        Command = inCommand;
        this.UserId=UserId;
    }
}

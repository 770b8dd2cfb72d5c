package com.intel.unite.unite4.Libs.Models;

import java.util.UUID;

public class HubDisplay {
    public UUID Id;
    public boolean IsPrimary;
    public boolean IsVirtualExtendedDisplay;
    public String Name;
    public String FriendlyName;
    public int Width;
    public int Height;
    public int X;
    public int Y;
    public int NumberOfPresentations;

    /**
     * Returns how many more presentations the display can accept
     * An Hub display can only accept four presentations.
     * @return number of more presentation which the display can accept
     */
    public int getOpenSlots() {
        return 4 - NumberOfPresentations;
    }
}

/*
 * Row model for a display, holding a name, an open-slot count, a monitor mask byte and a take-over
 * flag derived at construction.
 */
package com.intel.unite.unite3.Libs.Models;

public class DisplayListItem {

    private String displayName;
    private int openSlots;
    private byte monitorMask;
    private boolean takeOver;

    public DisplayListItem(String displayName, int openSlots, byte MonitorMask) {
        this.displayName = displayName;
        this.openSlots = openSlots;
        this.monitorMask = MonitorMask;
        // takeOver is true unless openSlots is exactly 4: 4 gives false, while 3 or 0 gives true.
        // It is computed only here, and setOpenSlots does not recompute it.
        this.takeOver=openSlots != 4;
    }

    public Byte getMonitorMask() {
        return this.monitorMask;
    }
    
    public void setMonitorMask(byte MonitorMask) {
        this.monitorMask = MonitorMask;
    }
    
    public int getOpenSlots() {
        return openSlots;
    }

    public void setOpenSlots(int openSlots) {
        this.openSlots = openSlots;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean getTakeOver() {
        return takeOver;
    }

    public void setTakeOver(boolean takeOver) {
        this.takeOver = takeOver;
    }
}

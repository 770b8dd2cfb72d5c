/*
 * Package-private row model holding a username, a group-header flag and a monitor bitmask byte.
 */
package com.intel.unite.unite3.Libs.Models;

class CustomListModel {
    private String username;
    private boolean isGroupHeader;
    private byte monitorMask;

    /**
     * With this constructor monitorMask stays at its default of 0.
     */
    public CustomListModel(String username, boolean isGroupHeader) {
        this.username = username;
        this.isGroupHeader = isGroupHeader;
    }

    public CustomListModel(String username, boolean isGroupHeader, byte MonitorMask) {
        this.username = username;
        this.isGroupHeader = isGroupHeader;
        this.monitorMask = MonitorMask;
    }
    
    /**
     * Boxes the primitive field into a Byte, so the result is never null.
     */
    public Byte getMonitorMask() {
        return this.monitorMask;
    }
    
    public void setMonitorMask(byte MonitorMask) {
        this.monitorMask = MonitorMask;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String title) {
        this.username = title;
    }

    public boolean isGroupHeader() {
        return isGroupHeader;
    }

    public void setGroupHeader(boolean isGroupHeader) {
        this.isGroupHeader = isGroupHeader;
    }
}

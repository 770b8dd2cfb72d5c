/*
 * Single callback telling a listener that a sync has finished.
 */
package com.intel.unite.Libs;

public interface RangerSyncListener {
    void onSyncComplete();
}

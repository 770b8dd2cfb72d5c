/*
 * Carries no data of its own, so OnConfigResponse listeners learn only that the event fired.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;

public class OnConfigResponseEventArgs extends EventArgsBase {
}

/*
 * Names the measured operations; each constant's toString returns a string identical to its own
 * name, so it can serve as a measurement key.
 */
package com.intel.unite.unite4.Utils.KPIs;

public enum  KPIName {
    ApplicationLaunch("ApplicationLaunch"),
    ConnectToHUB("ConnectToHUB"),
    TraditionalPresentStart("TraditionalPresentStart"),
    TraditionalPresentLatency("TraditionalPresentLatency"),
    DisconnectFromHUB("DisconnectFromHUB"),
    ClientPair("ClientPair");

    private final String kpiValue;

    KPIName(String val) {
        kpiValue = val;
    }

    @Override
    public String toString() {
        return kpiValue;
    }
}

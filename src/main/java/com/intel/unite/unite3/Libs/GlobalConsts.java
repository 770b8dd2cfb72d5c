/*
 * Holds shared string constants for service discovery, the config folder, plugin folder,
 * certificate naming and a placeholder PIN.
 */
package com.intel.unite.unite3.Libs;

public class GlobalConsts {

    private static final String ProductName = "Intel\u00AE Unite\u2122";
    public static final String ProccessName = "Intel Unite";
    public static final String ServiceRecordName = "_uniteservice._tcp";
    public static final String ServiceRecordSuffix = "/unite/CCService.asmx";
    public static final String AppDataSubFolder = "UniteConfig";
    /**
     * Built from the private product name plus a suffix with no separator, so the certificate name
     * keeps the trademark symbols.
     */
    public static final String CertificateName = ProductName + "Certificate";
    public static final String PluginFolder = "Plugins";
    public static final String InvalidPin = "------";
    public static final String TimeBombDay = "15";
    public static final String TimeBombMonth = "08";
    public static final String TimeBombYear = "2016";

}

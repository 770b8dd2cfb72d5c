/*
 * Shared string constants for the configuration folder, plugin folder, process name and server
 * discovery. The DNS-SD service type and the service-record path suffix are used when locating a
 * server.
 */
package com.intel.unite.Libs;

public class GlobalConsts {

    public final static String TimeBombDay      = "15";
    public final static String TimeBombMonth    = "08";
    public final static String TimeBombYear     = "2016";
    public static final String AppDataSubFolder = "UniteConfig";
    public static final String FqdnBackup       = "internal";
    public static final String InvalidPin       = "------";
    public static final String OrgId            = "00000000-0000-0000-0000-000000000001";
    private static final String ProductName      = "Intel\u00ae Unite\u2122";
    public static final String ProccessName     = "Intel Unite";
    public final static String ServiceRecordSuffix = "unite/CCService.asmx";

    public final static String PluginFolder = "Plugins";

    // Use this constant when referring to the service record
    public final static String ServiceRecordName = "_uniteservice._tcp";

    /**
     * Joins the private product-name string and the suffix directly, with no separator between
     * them.
     */
    public final static String CertificateName  = ProductName + "Certificate";
}

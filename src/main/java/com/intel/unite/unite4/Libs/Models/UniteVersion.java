/*
 * Holds an immutable six-part version number. toString prints only four parts, in the form
 * "Major.Minor Build Revision", so 4, 2, 100, 7 gives "4.2 100 7".
 */
package com.intel.unite.unite4.Libs.Models;

public class UniteVersion {

    private final int Major;
    private final int Minor;
    private final int Build;
    private final int Revision;
    private final int MajorRevision;
    private final int MinorRevision;

    @Override
    public String toString() {
        return Major + "." + Minor + " " +
                Build + " " +
                Revision;
    }

    public UniteVersion(int major, int minor, int build, int revision, int majorRevision, int minorRevision){
        Major = major;
        Minor = minor;
        Build = build;
        Revision = revision;
        MajorRevision = majorRevision;
        MinorRevision = minorRevision;
    }

}

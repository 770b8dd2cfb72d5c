/*
 * Maps a fixed set of capability flags to their string names and converts between a set of flags
 * and a space-separated text form. featuresFromString tests every constant against the input text,
 * stringFromFeatureSet joins the names back, and FeaturesConverter uses both for XML.
 */
package com.intel.unite.unite3.Libs.Definitions;

import java.util.HashSet;

public enum Features
{
    RemoteView("RemoteView"),
    Present("Present"),
    AnnotateRemotely("AnnotateRemotely"),
    AnnotateLocally("AnnotateLocally"),
    SendFiles("SendFiles"),
    ReceiveFiles("ReceiveFiles"),
    DisconnectOtherUsers("DisconnectOtherUsers"),
    UpdateAvatar("UpdateAvatar"),
    UpdateUsername("UpdateUsername"),
    TakeOver("TakeOver"),
    LockSession("LockSession"),
    Plugins("Plugins");

    private final String name;

    private Features (String name)
    {
        this.name = name;
    }

    /**
     * Each constant gets its own substring test, so order and separators don't matter: "Present
     * SendFiles" yields {Present, SendFiles}, and an empty string yields an empty set.
     */
    public static HashSet<Features> featuresFromString (String featureList)
    {
        HashSet<Features> flags = new HashSet<>();

        for (Features feature : Features.values())
            if (feature.isContainedInFeatureList(featureList))
                flags.add(feature);

        return flags;
    }

    /**
     * Each name gets a leading space, so {Present} becomes " Present"; order follows the HashSet's
     * iteration.
     */
    public static String stringFromFeatureSet (HashSet<Features> flags)
    {
        StringBuilder builder = new StringBuilder();

        for (Features flag : flags)
            builder.append(" " + flag.toString());

        return builder.toString();
    }

    private boolean isContainedInFeatureList (String featureList)
    {
        // A null list throws NullPointerException here.
        return featureList.contains(name);
    }

    @Override
    public String toString ()
    {
        return name;
    }
}

/*
 * Lazily created process-wide holder for a source UUID; each call to generate replaces it with a
 * new random one.
 */
package com.intel.unite.unite4.Libs.Models;

import java.util.UUID;

public class SourceIdSingleton {
    private static SourceIdSingleton ourInstance;
    private UUID sourceId = UUID.fromString("00000000-0000-0000-0000-000000000000");

    public static SourceIdSingleton getInstance() {
        if(ourInstance == null) ourInstance = new SourceIdSingleton();
        return ourInstance;
    }

    public void generate() {
        this.sourceId = UUID.randomUUID();
    }

    public UUID get() {
        return this.sourceId;
    }
}

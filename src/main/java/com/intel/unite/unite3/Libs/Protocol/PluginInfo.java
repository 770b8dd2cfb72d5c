package com.intel.unite.unite3.Libs.Protocol;

import java.util.UUID;

public class PluginInfo implements java.io.Serializable {

    private final UUID Id;
    private String Name;
    private String Description;
    private String Company;
    private String Copyright;

    public PluginInfo() {
        // The no-argument form gives a fresh random id and leaves the text fields null.
        this.Id = UUID.randomUUID();
    }

    public PluginInfo(UUID Id, String name, String description, String company, String copyright) {
        this.Id = Id;
        this.Name = name;
        this.Description = description;
        this.Company = company;
        this.Copyright = copyright;
    }
}

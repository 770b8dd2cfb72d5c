package com.intel.unite.unite4.Libs.MessageParsing;

import java.util.UUID;

/**
 * Basically used to return a CommandID and the Raw Data which fits with it.
 * Used to help parse CFC messages from the Hub.
 */
public class ParsedMessageData {
    public Integer CommandId;
    public Integer DataLength;
    public UUID ModuleId;
    public byte[] CMDData;

    public ParsedMessageData(Integer commandId, Integer dataLength, UUID moduleId, byte[] cmdData) {
        this.CommandId = commandId;
        this.DataLength = dataLength;
        this.ModuleId = moduleId;
        this.CMDData = cmdData;
    }

    public ParsedMessageData(){
    }
}

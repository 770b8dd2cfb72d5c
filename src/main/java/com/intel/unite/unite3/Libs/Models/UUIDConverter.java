/*
 * XStream converter between a UUID and its canonical text form; an empty element is read as null.
 */
package com.intel.unite.unite3.Libs.Models;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.UUID;

public class UUIDConverter implements Converter {

    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
        UUID uuid = (UUID) value;
        writer.setValue(uuid.toString());
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String uuidString = reader.getValue();
        // Empty text gives null. Non-empty text that is not a valid UUID makes UUID.fromString
        // throw IllegalArgumentException.
        return uuidString.length() > 0 ? UUID.fromString(uuidString) : null;
    }

    @Override
    public boolean canConvert(Class type) {
        // Matches the exact UUID class only.
        return type.equals(UUID.class);
    }
}

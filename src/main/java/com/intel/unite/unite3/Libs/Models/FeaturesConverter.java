/*
 * XStream converter that stores a HashSet of Features as one text value instead of child elements.
 * It hands both directions to the string helpers in Features.
 */
package com.intel.unite.unite3.Libs.Models;

import com.intel.unite.unite3.Libs.Definitions.Features;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.HashSet;

public class FeaturesConverter extends CollectionConverter {

    public FeaturesConverter (Mapper mapper)
    {
        super(mapper);
    }

    public FeaturesConverter (Mapper mapper, final Class type)
    {
        super(mapper, type);
    }

    @Override
    public void marshal (Object source, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        // Unchecked cast; a source that is not a HashSet throws ClassCastException.
        HashSet<Features> flags = (HashSet<Features>) source;
        String stringValue = Features.stringFromFeatureSet(flags);
        writer.setValue(stringValue);
    }

    @Override
    public Object unmarshal (HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        // Always returns a new HashSet, which may be empty.
        return Features.featuresFromString(reader.getValue());
    }

    @Override
    public boolean canConvert (Class type)
    {
        // Accepts any type XStream asks about, so the field or registration that uses it decides
        // what it handles.
        return true;
    }
}

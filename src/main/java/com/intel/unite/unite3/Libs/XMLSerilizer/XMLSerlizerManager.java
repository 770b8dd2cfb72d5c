/*
 * Wraps one shared XStream instance, built on the DOM driver, for turning objects into XML strings
 * and back. Aliases registered through RegisterClassAlias apply to every later call, because all
 * callers share the same instance. The instance is set up once in the private constructor.
 */
package com.intel.unite.unite3.Libs.XMLSerilizer;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;

public class XMLSerlizerManager {
    private static final XMLSerlizerManager ourInstance = new XMLSerlizerManager();

    public static XMLSerlizerManager getInstance() {
        return ourInstance;
    }

    private final XStream _xStream = new XStream(new DomDriver()){
        @Override
        protected MapperWrapper wrapMapper(MapperWrapper next) {
            // Members declared on Object itself are logged and skipped rather than handed to the
            // default mapper.
            return new MapperWrapper(next) {
                @Override
                public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                    if (definedIn == Object.class) {
                        Log.e("XMLSerializerUndefined", "definedIn:" + definedIn + " | fieldName:" + fieldName);
                        return false;
                    }
                    return super.shouldSerializeMember(definedIn, fieldName);
                }
            };
        }
    };

    private XMLSerlizerManager() {
        _xStream.autodetectAnnotations(true);
        // When reading XML, only types whose names fall under the com.intel.unite packages are
        // permitted.
        _xStream.allowTypesByWildcard(new String[]{"com.intel.unite.**"});
    }

    public void RegisterClassAlias(String alias ,Class ObjectClass)
    {
        _xStream.alias(alias, ObjectClass);
    }

    /**
     * Returns an empty string instead of throwing, so a failure can be told apart from real output
     * only through the log.
     */
    public String toXML(Object ObjectToSerilize)
    {
        String Xml = "";
        try{
            Xml = _xStream.toXML(ObjectToSerilize);
        }
        catch (Exception ex)
        {
            Log.e("XMLSerializer", "toXML failed for " + (ObjectToSerilize == null ? "null" : ObjectToSerilize.getClass().getName()), ex);
            Xml = "";
        }
        return Xml;
    }

    /**
     * Unlike toXML, any exception from parsing or type permission checks reaches the caller.
     */
    public Object fromXML(String XML)
    {
        Object obj = _xStream.fromXML(XML);
        return obj;
    }
}

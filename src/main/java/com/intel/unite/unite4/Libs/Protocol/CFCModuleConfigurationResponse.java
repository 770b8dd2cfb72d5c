/*
 * Parses the JSON reply that lists configured modules into a list of HubModule objects. toCommand
 * walks the Modules array in order, taking identity and text fields from each entry's Info object
 * and the optional HTML and image from the entry itself. Unlike the single-module reply, image
 * position and size come from the decoded bitmap rather than from the payload. A failure on any
 * entry discards the whole reply: the exception is logged and null is returned, so the caller
 * never gets a partial list.
 */
package com.intel.unite.unite4.Libs.Protocol;

import android.graphics.BitmapFactory;
import android.util.Base64;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Libs.Definitions.UniteImageType;
import com.intel.unite.unite4.Libs.Definitions.UniteModuleType;
import com.intel.unite.unite4.Libs.Models.HubModule;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CFCModuleConfigurationResponse extends CFCCommand {
    public ArrayList<HubModule> Modules;
    private static final String TAG = "CFCModuleConfigurationResponse";

    public static CFCModuleConfigurationResponse toCommand(byte[] bytes)
    {
        try
        {
            CFCModuleConfigurationResponse modules = new CFCModuleConfigurationResponse();
            modules.Data = bytes;
            // An empty Modules array yields a command with an empty, non-null list.
            modules.Modules = new ArrayList<HubModule>();
            String String = new String(bytes, StandardCharsets.UTF_8);

            Log.d(CFCModuleConfigurationResponse.class.toString(), "String is " + String);

            // Here we need to parse the message

            JSONObject jsonObject = new JSONObject(String);
            JSONArray jModules = jsonObject.getJSONArray("Modules");

            for (int i = 0; i < jModules.length(); i++)
            {
                JSONObject objectInfo = jModules.getJSONObject(i).getJSONObject("Info");
                HubModule hubModule = new HubModule();
                // ModuleType is an ordinal into UniteModuleType; for example 1 selects the second
                // constant, and an out-of-range number ends in the catch below.
                hubModule.ModuleType = UniteModuleType.values()[objectInfo.getInt("ModuleType")];
                hubModule.Id = createProperUUID(objectInfo.getString("Id"));

                hubModule.Name = objectInfo.getString("Name");
                hubModule.Description = objectInfo.getString("Description");
                hubModule.Copyright = objectInfo.getString("Copyright");
                hubModule.Vendor = objectInfo.getString("Vendor");
                // isNull covers both a missing Version and a JSON null one.
                if (objectInfo.isNull("Version") == false) {
                    hubModule.Version = objectInfo.getString("Version");
                }
                if (jModules.getJSONObject(i).has("HtmlContentOrUrl"))
                    hubModule.HtmlContentOrUrl = jModules.getJSONObject(i).getString("HtmlContentOrUrl");

                // Image must be present and not JSON null to be read.
                if (jModules.getJSONObject(i).has("Image") && jModules.getJSONObject(i).isNull("Image") == false)
                {
                    JSONObject jsonImage = jModules.getJSONObject(i).getJSONObject("Image");
                    hubModule.ImageType = (UniteImageType) UniteImageType.values()[jsonImage.getInt("DataType")];
                    // Without non-empty base64 Data, the type from DataType is kept but no bitmap
                    // or size is set.
                    if (jsonImage.isNull("Data") == false && "".equals(jsonImage.getString("Data")) == false) {
                        byte[] decodedString = Base64.decode(jsonImage.getString("Data"), Base64.DEFAULT);
                        hubModule.ImageData = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        // The image is anchored at 0,0 and sized from the bitmap itself, so a 64
                        // by 48 picture gives ImageWidth 64 and ImageHeight 48. If BitmapFactory
                        // returns null, getWidth throws and the whole reply goes to the catch.
                        hubModule.ImageX = 0;
                        hubModule.ImageY = 0;
                        hubModule.ImageWidth = hubModule.ImageData.getWidth();
                        hubModule.ImageHeight = hubModule.ImageData.getHeight();
                        // Data that arrived with type NONE is still treated as an image, with its
                        // type defaulted to JPEG.
                        if (hubModule.ImageType == UniteImageType.NONE)
                            hubModule.ImageType = UniteImageType.JPEG;
                    }
                }

                modules.Modules.add(hubModule);

            }


            return modules;
        }
        catch (Exception e)
        {
            Log.e(CFCModuleConfigurationResponse.class.toString(), e.toString());
            for (StackTraceElement element : e.getStackTrace())
            {
                Log.e(CFCModuleConfigurationResponse.class.toString(),element.toString());
            }
            return null;
        }
    }

}

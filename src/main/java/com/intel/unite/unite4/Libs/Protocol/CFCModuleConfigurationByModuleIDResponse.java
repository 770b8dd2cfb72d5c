/*
 * Turns one UTF-8 JSON payload that describes a single hub module into a command whose module
 * field holds a filled-in HubModule. The static toCommand reads Module.Info for identity and text
 * fields. It then reads the optional HtmlContentOrUrl and Image members of Module, decoding base64
 * image bytes into a bitmap. Any failure outside the image-size block is logged with its stack
 * frames and makes the whole result null, so callers must check for null.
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

import org.json.JSONException;
import org.json.JSONObject;

public class CFCModuleConfigurationByModuleIDResponse extends CFCCommand{
    public HubModule module;
    private static final String TAG = "CFCModuleConfigurationByModuleIDResponse";

    /**
     * Data keeps the raw bytes as received, while the parsed module is attached only after every
     * required field has been read.
     */
    public static CFCModuleConfigurationByModuleIDResponse toCommand(byte[] bytes) {
        try{
            CFCModuleConfigurationByModuleIDResponse modules = new CFCModuleConfigurationByModuleIDResponse();
            modules.Data = bytes;
            modules.module = new  HubModule();
            String String = new String(bytes, StandardCharsets.UTF_8);

            Log.d(CFCModuleConfigurationResponse.class.toString(), "String is " + String);

            // Here we need to parse the message
            JSONObject jsonObject = new JSONObject(String);
            JSONObject objectInfo = jsonObject.getJSONObject("Module").getJSONObject("Info");
            HubModule hubModule = new HubModule();
            // ModuleType is an ordinal index into UniteModuleType, so 0 picks the first constant;
            // a number beyond the enum's range throws, and the method returns null.
            hubModule.ModuleType = UniteModuleType.values()[objectInfo.getInt("ModuleType")];
            hubModule.Id = createProperUUID(objectInfo.getString("Id"));
            // A module read from this message starts unblocked whatever the payload holds.
            hubModule.IsBlocked = false;
            hubModule.Name = objectInfo.getString("Name");
            hubModule.Description = objectInfo.getString("Description");
            hubModule.Copyright = objectInfo.getString("Copyright");
            hubModule.Vendor = objectInfo.getString("Vendor");
            // org.json's isNull is true for both a missing key and a JSON null, and either case
            // leaves Version at HubModule's default.
            if (objectInfo.isNull("Version") == false) {
                hubModule.Version = objectInfo.getString("Version");
            }
            if (jsonObject.getJSONObject("Module").has("HtmlContentOrUrl"))
                hubModule.HtmlContentOrUrl = jsonObject.getJSONObject("Module").getString("HtmlContentOrUrl");

            // Image is optional and may be an explicit JSON null; only an object here is read.
            if (jsonObject.getJSONObject("Module").has("Image") && jsonObject.getJSONObject("Module").isNull("Image") == false)
            {
                JSONObject jsonImage = jsonObject.getJSONObject("Module").getJSONObject("Image");
                hubModule.ImageType = (UniteImageType) UniteImageType.values()[jsonImage.getInt("DataType")];
                // A NONE image type skips both the size and the data, leaving every image field
                // untouched.
                if (hubModule.ImageType != UniteImageType.NONE) {
                    // Size errors are caught here, so a module with bad size info still keeps its
                    // other fields and its image data.
                    try  {
                        JSONObject jsonImageSize = jsonImage.getJSONObject("Size");
                        hubModule.ImageX = jsonImageSize.getInt("X");
                        hubModule.ImageY = jsonImageSize.getInt("Y");
                        hubModule.ImageWidth = jsonImageSize.getInt("Width");
                        hubModule.ImageHeight = jsonImageSize.getInt("Height");
                    }
                    catch (JSONException ex)
                    {
                        Log.e(TAG, "JSON Exception parsing image size: " + ex.toString());
                    }
                    // Null or empty Data leaves ImageData unset; otherwise the base64 text is
                    // decoded and passed to BitmapFactory, which returns null for bytes it cannot
                    // decode as an image.
                    if (jsonImage.isNull("Data") == false && "".equals(jsonImage.getString("Data")) == false)
                    {
                        byte[] decodedString = Base64.decode(jsonImage.getString("Data"), Base64.DEFAULT);
                        hubModule.ImageData = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    }
                }
            }

            modules.module = hubModule;

            return modules;
        }
        catch (Exception e)
        {
            Log.e(CFCModuleConfigurationByModuleIDResponse.class.toString(), e.toString());
            for (StackTraceElement element : e.getStackTrace())
            {
                Log.e(CFCModuleConfigurationByModuleIDResponse.class.toString(),element.toString());
            }
            return null;
        }
    }

}

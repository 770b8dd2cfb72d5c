/*
 * Describes one module that a hub offers, with its image, descriptive text, vendor details and an
 * HTML content or URL field.
 */
package com.intel.unite.unite4.Libs.Models;

import android.graphics.Bitmap;

import com.intel.unite.unite4.Libs.Definitions.UniteImageType;
import com.intel.unite.unite4.Libs.Definitions.UniteModuleType;

import java.util.UUID;

public class HubModule {
    public UUID Id;
    public UniteModuleType ModuleType;
    public String Name;
    public Bitmap ImageData;
    public UniteImageType ImageType;
    public int ImageWidth;
    public int ImageHeight;
    public int ImageX;
    public int ImageY;
    public String Description;
    public Integer Number;
    public String HtmlContentOrUrl;
    public String Version;
    public String Vendor;
    public Boolean IsBlocked = false;
    public String Copyright;

    /**
     * A module counts as an app only when it has non-empty HTML content or URL and its Id is not
     * the one fixed id excluded here; a null Id is not excluded.
     */
    public boolean isApp() {
        return HtmlContentOrUrl != null
                && !HtmlContentOrUrl.equals("")
                && !UUID.fromString("56e2e3a4-a649-42c5-a67e-d7b20c3f0a3e").equals(Id);
    }
}

/*
 * Chooses whether a viewer asks for a full image or a delta.
 */
package com.intel.unite.unite3.Libs.Definitions;

public enum ViewerRequestType {
     FullImage,
     Delta
}

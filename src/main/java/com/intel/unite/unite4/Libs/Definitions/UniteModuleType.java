/*
 * Module kinds NATIVE, HTML and HTML_URL_ONLY, as plain constants.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum UniteModuleType
{
    NATIVE,
    HTML,
    HTML_URL_ONLY
}

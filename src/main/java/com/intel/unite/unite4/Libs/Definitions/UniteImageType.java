/*
 * Image kinds: NONE, GRAY8, RGB24, RGB32, plus JPEG and PNG.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum UniteImageType
{
    NONE,
    GRAY8,
    RGB24,
    RGB32,
    JPEG,
    PNG
}

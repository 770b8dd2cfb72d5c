/*
 * Holds a bitmap and its placement rectangle as plain public fields.
 */
package com.intel.unite.unite4.Libs.Models;

import android.graphics.Bitmap;

public class Tile {
    public int Left;
    public int Top;
    public int Width;
    public int Height;
    public Bitmap Data;
}

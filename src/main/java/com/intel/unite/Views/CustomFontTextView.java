/*
 * Text view that reads a fontName attribute from the app's auto-resource attribute namespace, maps
 * it to an enum of bundled font asset paths, and applies the loaded typeface.
 */
package com.intel.unite.Views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

// Use this class instead of TextView for creating TextViews with custom fonts
public class CustomFontTextView extends AppCompatTextView {

	enum CustomFont {
		INTELCLEAR_BOLD("fonts/IntelClear_Bd.ttf"),
		INTELCLEAR_LIGHT("fonts/IntelClear_Lt.ttf"),
		INTELCLEAR_REGULAR("fonts/IntelClear_Rg.ttf"),
		ROBOTO_REGULAR("fonts/Roboto-Regular.ttf"),
		SFNS_REGULAR("fonts/SFNSText-Regular.otf");

		private final String fileName;

		CustomFont(String fileName)
		{
			this.fileName = fileName;
		}

		static CustomFont fromString(String value)
		{
			// Upper-casing with Locale.US makes "intelclear_bold" match INTELCLEAR_BOLD whatever
			// the device locale is; a name with no matching constant makes valueOf throw
			// IllegalArgumentException.
			return valueOf(value.toUpperCase(Locale.US));
		}

		Typeface asTypeface(Context context)
		{
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), fileName);
			return typeface;
		}
	}

	private static final String scheme = "http://schemas.android.com/apk/res-auto";
	private static final String attribute = "fontName";

	public CustomFontTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

    // Skipped in the layout editor preview, so the attribute is not required there and no asset is
    // loaded.
    if (!isInEditMode()) {
      String fontName = attrs.getAttributeValue(scheme, attribute);
      if (fontName == null) {
        throw new IllegalArgumentException("You must provide \"" + attribute + "\" for your text view");
      } else {
        Typeface customFont = CustomFont.fromString(fontName).asTypeface(context);
        setTypeface(customFont);
      }
    }
	}
}

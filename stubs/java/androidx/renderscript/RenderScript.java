// Stand-in for androidx.renderscript.RenderScript (RenderScript support library): only the context
// handle that Nv21Image takes; the conversions themselves run in plain Java.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}

/*
 * Callback contract for showing a UniteError or a short toast.
 */
package com.intel.unite.Libs;

public interface ErrorHelper {
    void presentError( UniteError inError );
    void sendToast(final String msg);
}

/*
 * Checked exception that keeps the URL passed at construction; no method reads it back.
 */
package com.intel.unite.unite4.Utils;

public class EnterpriseTrustException extends Exception{
    private final String URL;

    public EnterpriseTrustException(String url){
        URL = url;
    }
}

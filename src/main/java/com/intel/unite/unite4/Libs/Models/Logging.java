/*
 * Contract for objects that report an API name and a string form.
 */
package com.intel.unite.unite4.Libs.Models;

public interface Logging {
    public String getApi();
    public String toString();
}

/*
 * Callback contract through which a component hands out its UserConfig.
 */
package com.intel.unite.Libs;

import com.intel.unite.Libs.Config.UserConfig;

public interface ClientServiceHelper {
    UserConfig getUserConfig();

}

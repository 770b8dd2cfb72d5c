/*
 * Empty base type for event payloads handed to the handlers' FireEvent methods.
 */
package com.intel.unite.Events;

public class EventArgsBase {
}

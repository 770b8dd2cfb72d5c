/*
 * Holds a hub authentication answer: the public key field receives the request id, and the status
 * goes into the private value field.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;

public class OnHubAuthResponseEventArgs extends EventArgsBase
{
    public final String key;
    private final String value;

    public OnHubAuthResponseEventArgs(String requestId, String status)
    {
        key = requestId;
        value = status;
    }
}

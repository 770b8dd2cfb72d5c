/*
 * Value object that pairs an integer error code, normally one of the public constants, with an
 * optional message. The one-argument constructor leaves the message null. disconnectError treats
 * only the drop and disconnected codes as disconnections.
 */
package com.intel.unite.Libs;

/*! \typedef UniteError
**
** @desc    Constants for all of the errors that a client can present.
**
 */
public class UniteError {
    public static final int UE_TODO_ERROR           = -9000;

    public static final int UE_UNKNOWN_ERROR        = 0;
    public static final int UE_SERVER_NOT_FOUND     = 1;
    public static final int UE_SERVER_NOT_RESPONDING = 2;
    public static final int UE_INCORRECT_PIN        = 3;
    public static final int UE_LOCKED_MEETING       = 4;
    public static final int UE_DROPPED_USER         = 5;
    public static final int UE_DROPPED_MEETING      = 6;
    public static final int UE_RESET_HUB            = 7;
    public static final int UE_LOCK_STATUS_CHANGE   = 8;
    public static final int UE_DROP                 = 9;
    public static final int UE_DISCONNECTED         = 10;
    public static final int UE_PIN_LOOKUP_ERROR     = 11;
    public static final int UE_MEETING_LOOKUP_ERROR = 12;
    public static final int UE_UNTRUSTED_SERVER     = 13;

    private int _errorCode;
    private String _errorMessage = null;

    // Constructor
    public UniteError( int errorCode ) {
        _errorCode = errorCode;
    }


    public UniteError( int errorCode, String errorMessage ) {
            _errorCode = errorCode;
            _errorMessage = errorMessage;
        }


    public int getErrorCode() {
        return _errorCode;
    }

    public String getErrorMessage(){
        return _errorMessage;
    }

    @Override
    public String toString(){
        // String concatenation prints a missing message as the text null, so code 3 without a
        // message gives UE:3null.
        String tmp = "UE:" + _errorCode + _errorMessage;
        return tmp;
    }

    public boolean disconnectError()
    {
        // UE_DROPPED_USER and UE_DROPPED_MEETING are not counted as disconnections here.
        return ((_errorCode == UE_DROP) || (_errorCode == UE_DISCONNECTED));
    }

}

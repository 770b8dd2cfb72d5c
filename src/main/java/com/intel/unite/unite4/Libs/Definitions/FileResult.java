package com.intel.unite.unite4.Libs.Definitions;

/**
 * Codes are set explicitly and are not the same as ordinals. For example, NOT_IMPLEMENTED has
 * ordinal 10 but value 255, so use getValue(), never ordinal().
 */
public enum FileResult
{
    SUCCESS(0),                         //No error
    INVALID_FILE_HANDLE_ID(1),          //FileHandleId not found
    INVALID_BASE_64_STRING(2),
    UNAUTHORIZED(3),                    //Not allowed to use the FileProtocol
    OUT_OF_DISK_SPACE(4),               //Not enough disk space
    INTERNAL_ERROR(5),                  //Something bad happened.
    BLOCKED_FILE_EXTENSION(6),          //The file extension is in the list of filtered file extensions.
    FOLDER_DOES_NOT_EXIST(7),           //The FilePath received for PutFile contains a folder that does not exist.
    FILE_DOES_NOT_EXIST(8),             //The FilePath received for ReceiveRemoteFile refers to an file that does not exist.
    EXCEEDED_MAX_FILE_SIZE(9),          //File size exceeded the max file size.
    NOT_IMPLEMENTED(255);               //Functionality not support at the moment
    private final int value;

    FileResult(int type) {
        value = type;
    }

    public int getValue() {
        return value;
    }
}

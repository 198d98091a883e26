/*
 * Integer codes for an upload's state: uploading is 1 and failed is 2.
 */
package com.kk.kkpicbook.upload;

public class UploadState {
    public static final int STATE_UPLOADING = 1;
    public static final int STATE_FAILED = 2;
}

/*
 * Holds one upload's local file path and type code, set once in the constructor and only read back
 * through getters.
 */
package com.kk.kkpicbook.upload;

/**
 * One file to upload. uploadType is sent as the token request's fileType: 1 portrait image,
 * 2 recordings zip.
 */
public class UploadParam {

    private String filePath;
    private int uploadType;

    public UploadParam(String filePath, int uploadType) {
        this.filePath = filePath;
        this.uploadType = uploadType;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getUploadType() {
        return uploadType;
    }
}

/*
 * Gson type token for ArrayList<LestImageFace>, letting a JSON array deserialize with its element
 * type; it also keeps the dialog that created it.
 */
package com.calnovia.filefreak.dialog;

import com.google.gson.reflect.TypeToken;
import com.calnovia.filefreak.utils.LestImageFace;

import java.util.ArrayList;

class FilePreviewNewDialogFaceToken extends TypeToken<ArrayList<LestImageFace>> {
    FilePreviewNewDialogFaceToken(FilePreviewNewDialog aHost)
    {
        owner = aHost;
    }
    final FilePreviewNewDialog owner;
}

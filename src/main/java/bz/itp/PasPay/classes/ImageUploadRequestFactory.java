/*
 * Builds a multipart/form-data body that uploads one file. getMimeType works out the content type
 * from the file path, and the file becomes the body of the prmFile part. Fixed or caller-supplied
 * text fields are added beside it. The MultipartBody returned is a RequestBody, so it can be
 * posted with FileUploader.sendRequest.
 */
package bz.itp.PasPay.classes;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ImageUploadRequestFactory {

    private static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        // When MimeTypeMap yields no extension, the text after the last dot is used instead:
        // "/a/b.photo.jpg" gives "jpg", and a path with no dot yields the whole path.
        if(extension.isEmpty())
            extension = path.substring(path.lastIndexOf(".") + 1, path.length());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    public static MultipartBody buildUpload(String wsUser, String wsPass, String fileGroup, File file, String mString) {
        String fileDir = file.getPath();
        String mimeType = getMimeType(fileDir);
        String fileFullPath = file.getAbsolutePath();
        RequestBody fileBody = RequestBody.create(mimeType == null ? null : MediaType.parse(mimeType),file);
        MultipartBody.Builder requestBody = new MultipartBody.Builder();
        requestBody.setType(MultipartBody.FORM);

        requestBody.addFormDataPart("prmWsUser",wsUser);
        requestBody.addFormDataPart("prmWsPass",wsPass);
        requestBody.addFormDataPart("prmDescription","_");
        // mString fills both the group field and the file-name field.
        requestBody.addFormDataPart("prmFileGroup",mString);
        requestBody.addFormDataPart("prmFileName",mString);
        requestBody.addFormDataPart("prmAppType","103");
        // The part's filename is the last path segment, e.g. "/sdcard/DCIM/img_1.png" gives
        // "img_1.png".
        requestBody.addFormDataPart("prmFile",fileFullPath.substring(fileFullPath.lastIndexOf("/") + 1), fileBody);

        return requestBody.build();

    }

}

/*
 * Lets the user pick an image from the gallery or take one with the camera, previews it,
 * compresses it and uploads it as a multipart request with a progress bar. On start it also
 * fetches the acceptor's existing images into a horizontal gallery. onCreate wires the views and
 * then requests the image list; the reply comes through onResponse (or onResult on the SOAP path),
 * which decrypts a delimited list of file names, turns each into a URL and builds thumbnails. A
 * pick or capture result arrives in onActivityResult, which stores the file in pickedFile and
 * enables the upload button; the upload click reads pickedFile, so a pick has to come first.
 * Credentials, acceptor code and base paths are read from shared preferences.
 */
package bz.itp.PasPay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import bz.itp.PasPay.adapter.spinner.ImageGalleryAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.ImageUploadRequestFactory;
import bz.itp.PasPay.classes.FileUploader;
import bz.itp.PasPay.classes.ProgressRequestBody;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.classes.ResultCallback;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay_ITP.R;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import org.ksoap2.serialization.SoapObject;

public class UploadActivity
        extends BaseActivity
        implements View.OnClickListener,
                   ResponseListener,
                   SoapCallback {

    /**
     * File chosen from the gallery or camera; the upload click replaces it with its compressed
     * copy before sending.
     */
    private File pickedFile;
    private Button selectFileButton;
    private Button uploadButton;
    private ImageView selectedImageView;
    private OkHttpClient httpClient;
    /**
     * Raw body of the last upload response, or null when the request threw an IOException; written
     * on the background thread.
     */
    private String uploadResult;
    /**
     * Last file passed to encodeImageToBase64, set even when that file cannot be decoded.
     */
    private File imageFile;
    ProgressBar progressBar;
    /**
     * FileProvider URI for cameraFile; the camera app writes the photo to it, and it is read back
     * for the preview.
     */
    Uri cameraImageUri;
    private File cameraFile;
    /**
     * Routes camera results in onActivityResult; the gallery uses the literal 2, so the two codes
     * must differ.
     */
    int cameraRequestCode = 1;
    /**
     * Full image URLs, appended to by each image-list response; addImageView and gallery clicks
     * read them by index.
     */
    List<String> imageUrls = new ArrayList<String>();
    /**
     * Thumbnails handed to the gallery adapter; the response handlers replace this list before
     * refilling it.
     */
    List<ImageView> imageViews = new ArrayList<ImageView>();
    Activity hostActivity;

    /**
     * Names a target file, wraps it in a FileProvider URI and asks the camera app to write the
     * photo there; the result returns to onActivityResult under cameraRequestCode. Any exception
     * is only printed.
     */
    private void launchCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraFile = createImageFile();
            // The authority is the package name plus ".provider", so it must match the
            // FileProvider declared for the app, or getUriForFile throws.
            cameraImageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", cameraFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResult(intent, cameraRequestCode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks views up by id, so it must run after setContentView; it also creates the HTTP client
     * and the web service caller that uploadFile and loadAcceptorImages use.
     */
    private void initialize() {
        httpClient = new OkHttpClient();
        hostActivity = this;
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is present here because the toolbar was installed on the previous line.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView appBarTitle = findViewById(R.id.tvTitle);
        appBarTitle.setText(R.string.profile);
        selectedImageView = findViewById(R.id.imgSelectedImage);
        selectFileButton = findViewById(R.id.btnSelectFile);
        selectFileButton.setOnClickListener(this);
        uploadButton = findViewById(R.id.btnUploadFile);
        uploadButton.setOnClickListener(this);
        findViewById(R.id.btnCCamera).setOnClickListener(this);
        progressBar = findViewById(R.id.progressBar);
    }

    /**
     * Asks for the storage write permission and opens the camera only when it is granted; a denial
     * does nothing visible.
     */
    private void requestCameraPermission() {
        try {
            checkRuntimePermission(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new ResultCallback() {
                @Override
                public void onResult(boolean isGranted) {
                    if (isGranted) {
                        launchCamera();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            serviceHelper.showMessage("btnSelectFileOnClick", ex.getMessage());
        }
    }

    /**
     * Asks for the storage read permission and opens the gallery only when it is granted; a denial
     * does nothing visible.
     */
    private void requestGalleryPermission() {
        try {
            checkRuntimePermission(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new ResultCallback() {
                @Override
                public void onResult(boolean isGranted) {
                    if (isGranted) {
                        openGallery();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            serviceHelper.showMessage("btnSelectFileOnClick", ex.getMessage());
        }
    }

    /**
     * Sends a GetAccptrImages request with the stored credentials and acceptor code ("0" when none
     * is stored); the reply is handled in onResponse.
     */
    private void loadAcceptorImages() {
        String username = prefs.getString("prm_ws_us", "");
        String password = prefs.getString("prm_ws_pa", "");
        String acceptorCode = prefs.getString("AccCode", "0");
        webServiceCaller.callWebService(UploadActivity.this, RequestType.GetAccptrImages, false, username, password, acceptorCode);
    }

    /**
     * Returns the text after the last dot, for example "a.b.jpg" gives "jpg"; with no dot
     * lastIndexOf is -1, so "photo" comes back whole.
     */
    public static String getFileExtension(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }

    /**
     * Joins the base download path, the acceptor code, "/" and the file name: base "img/", code
     * "42" and "a.jpg" give "img/42/a.jpg". No separator is added before the code, so the base
     * path must end with one.
     */
    private String buildImageUrl(String fileName) {
        String downloadUploadPath = prefs.getString("downloadImagePath", "");
        String shopcode = prefs.getString("AccCode", "0");
        return downloadUploadPath + shopcode + "/" + fileName;
    }

    /**
     * Only names the file, without creating it on disk; returns null when the public
     * Pictures/Camera folder is missing and cannot be made.
     */
    private static File createImageFile() {
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES),
                "Camera"
        );
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // Second precision, so the name is IMG_ plus year-month-day, an underscore and
        // hour-minute-second; two captures in the same second get the same name.
        String timeStamp = new SimpleDateFormat(
                "yyyyMMdd_HHmmss"
        ).format(new Date());
        File destination = new File(
                mediaStorageDir.getPath() +
                        File.separator +
                        "IMG_" + timeStamp + ".jpg");
        return destination;
    }

    /**
     * Runs the upload on an AsyncTask: the pre step shows the bar and disables the button so no
     * second upload starts, the background step posts the multipart body to the stored upload
     * path, and the post step parses the JSON reply and checks prmResultCod.
     */
    @SuppressLint("StaticFieldLeak")
    private void uploadFile(final File file) {
        new AsyncTask<Integer, Integer, String>() {
            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
                uploadButton.setEnabled(false);
                return;
            }

            @Override
            protected String doInBackground(Integer... voids) {
                try {
                    String extension = getFileExtension(file.getName());
                    // The multipart body carries the stored credentials, a fixed token, the file
                    // and the acceptor code.
                    MultipartBody requestBody = ImageUploadRequestFactory.buildUpload(prefs.getString("prm_ws_us", ""), prefs.getString("prm_ws_pa", ""), "someUploadToken", file, prefs.getString("AccCode", "0"));
                    ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, new ProgressRequestBody.ProgressListener() {
                        @Override
                        public void onProgress(long bytesWritten, long contentLength) {
                            // With 5,000 of 20,000 bytes written this gives 25.0 and publishes 25;
                            // an unknown length of -1 gives a negative value and 0 of 0 gives NaN,
                            // and both go to the log branch.
                            float percent = bytesWritten * 100.0F / contentLength;
                            if (percent >= 0.0F) {
                                publishProgress(new Integer[]{Math.round(percent)});
                            } else {
                                Log.d("No progress ", "" + 0);
                            }
                        }
                    });
                    // An IOException here is caught below and leaves the result null, which the
                    // post step shows as an error.
                    uploadResult = FileUploader.sendRequest(httpClient, prefs.getString("uploadImagePath", ""), progressRequestBody);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    uploadResult = null;
                }
                return uploadResult;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Only exact multiples of 25 move the bar, so it steps 0, 25, 50, 75, 100 and
                // values such as 37 are skipped.
                if (values[0] % 25 == 0) {
                    progressBar.setProgress(values[0]);
                }
                return;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    // Resets and hides the bar before any outcome is handled.
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                    if (result != null)
                    {
                        JsonParser parser = new JsonParser();
                        // A body that is not a JSON object throws here; the catch below logs it
                        // and re-enables the button.
                        JsonObject jo = parser.parse(result).getAsJsonObject();
                        if (result != null && !result.equalsIgnoreCase("null")) {
                            String outRslt = jo.get("prmResultCod").getAsString();
                            // On "200" the button stays disabled and the method returns early, so
                            // the same file is not sent twice; any other code falls through and
                            // re-enables it.
                            if (outRslt.equalsIgnoreCase("200")) {
                                uploadButton.setEnabled(false);
                                Snackbar snkb = Snackbar.make(uploadButton, R.string.successAction, Snackbar.LENGTH_LONG);
                                snkb.setAction("Action", null).show();
                                return;
                            }
                            else
                            {
                                Snackbar snkb = Snackbar.make(uploadButton, R.string.errorInActionPleaseTryAgain, Snackbar.LENGTH_LONG);
                                snkb.setAction("Action", null).show();
                            }
                        }
                        else
                        {
                            Snackbar snkb = Snackbar.make(uploadButton, R.string.errorInActionPleaseTryAgain, Snackbar.LENGTH_LONG);
                            snkb.setAction("Action", null).show();
                        }
                    } else {
                        Snackbar snkb = Snackbar.make(uploadButton, R.string.errorInActionPleaseTryAgain, Snackbar.LENGTH_LONG);
                        snkb.setAction("Action", null).show();
                    }
                    // Reached on each failure path inside the try, letting the user retry.
                    uploadButton.setEnabled(true);
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d(LOG_PREFIX, "result is ==>> " + result);
                    uploadButton.setEnabled(true);
                }
                return;
            }
        }.execute();
    }

    /**
     * Starts a chooser for images from external media under request code 2, which onActivityResult
     * matches; the chooser shows a fixed title string.
     */
    private void openGallery() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(Intent.createChooser(intent, "انتخاب عکس پروفایل"), 2);
        } catch (Exception ex) {
            ex.printStackTrace();
            serviceHelper.showMessage("selectPicture", ex.getMessage());
        }
    }

    /**
     * Binds the current imageViews list to the Gallery. A tap loads the full image at
     * imageUrls.get(position) into the main preview, with a placeholder while loading and a
     * broken-image drawable on error. Exceptions during a tap, such as an index past the list end,
     * are swallowed.
     */
    private void setupGallery() {
        Gallery simpleGallery = findViewById(R.id.gallery);
        ImageGalleryAdapter imageGalleryAdapter = new ImageGalleryAdapter(getApplicationContext(), imageViews);
        simpleGallery.setAdapter(imageGalleryAdapter);
        simpleGallery.setSpacing(10);
        simpleGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    String imageUrl = imageUrls.get(position);
                    RequestCreator requestCreator = Picasso.get().load(imageUrl);
                    requestCreator.placeholder(R.drawable.prg_animation);
                    requestCreator.error(R.drawable.brokenimage);
                    requestCreator.into(selectedImageView);
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Uses the resolved dataPath when it is non-empty and otherwise the picker's raw path; for
     * example, a null dataPath with picker path "/storage/x.jpg" uses that path. androidVersion is
     * used only for logging.
     */
    private void handlePickedPath(int androidVersion, String fullPickerPath, String dataPath) {
        String imageData;
        if (dataPath != null && !dataPath.isEmpty()) {
            imageData = dataPath;
        } else {
            imageData = fullPickerPath;
        }
        Uri selectedImageURI = Uri.fromFile(new File(imageData));
        try {
            // Opening and decoding the stream only tests that the file is readable; the bitmap is
            // discarded and an IOException is printed without stopping the steps below.
            InputStream imageStream = getContentResolver().openInputStream(selectedImageURI);
            BitmapFactory.decodeStream(imageStream);
            imageStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        pickedFile = new File(imageData);
        // Sets the preview; the encoded string is not kept.
        encodeImageToBase64(pickedFile);
        Log.d("status", "Build.VERSION.SDK_INT :" + androidVersion);
        Log.d("status", "URI Path :" + selectedImageURI);
        Log.d("status", "Real Path :" + imageData);
    }

    /**
     * Builds an 80x80 thumbnail for imageUrls.get(index) and appends it to imageViews; index must
     * be a valid position in imageUrls. With an empty list it shows a toast instead.
     */
    private void addImageView(final int index) {
        if (imageUrls.size() > 0) {
            ImageView img = new ImageView(hostActivity);
            String imageUrl = imageUrls.get(index);
            RequestCreator requestCreator = Picasso.get().load(imageUrl);
            requestCreator.placeholder(R.drawable.prg_animation);
            requestCreator.error(R.drawable.brokenimage);
            requestCreator.resize(80, 80);
            requestCreator.into(img);
            imageViews.add(img);
        } else {
            Toast.makeText(hostActivity, "no image link.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * SOAP form of onResponse: reads the pubFunRequestResult property as text and splits it on the
     * bullet character. A failed validation logs the user out. The image list is built only when
     * the current action is GetAccptrImages, there are at least three fields and the second is
     * "200"; for example "x•200•y" passes but "x•200" does not. A result of another type fails the
     * cast and is shown as an error.
     */
    @Override
    public void onResult(Object result) {
        try {
            if (result != null) {
                String o = ((SoapObject) result).getProperty("pubFunRequestResult").toString().trim();
                if (o != null) {
                    String[] arr = o.split("\u2022");
                    boolean hasValidatedResponse = ResponseValidator.isNot400Response(arr);
                    if (!hasValidatedResponse) {
                        ResponseValidator.logout(this);
                        return;
                    }
                    if (apiService.getAction() == RequestType.GetAccptrImages && arr.length > 2 && arr[1].equalsIgnoreCase("200")) {
                        // The first field is decrypted and split on "◘" into file names;
                        // "a.jpg◘b.jpg" yields two URLs and two thumbnails.
                        String decryptedString = RequestEncoder.decryptAes(arr[0], this);
                        String parts[] = decryptedString.split("◘");
                        // A new list replaces the one the adapter holds, so setupGallery has to
                        // run again to show it.
                        imageViews = new ArrayList<ImageView>();
                        // A decrypted string made only of separators splits into an empty array,
                        // which skips building the gallery.
                        if (parts.length > 0) {
                            for (int i = 0; i < parts.length; i++) {
                                String imagePart = parts[i].trim();
                                String imageUrl = buildImageUrl(imagePart);
                                imageUrls.add(imageUrl);
                                addImageView(i);
                            }
                            setupGallery();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            serviceHelper.showMessage("onPostResult", ex.getMessage());
        }
    }

    /**
     * Same handling as onResult, but for plain-string replies, with the request type passed in
     * rather than read from the current action.
     */
    @Override
    public void onResponse(String message, RequestType requestType) {
        try {
            if (message != null) {
                String o = message.trim();
                if (o != null) {
                    String[] arr = o.split("\u2022");
                    boolean hasValidatedResponse = ResponseValidator.isNot400Response(arr);
                    if (!hasValidatedResponse) {
                        ResponseValidator.logout(this);
                        return;
                    }
                    if (requestType == RequestType.GetAccptrImages && arr.length > 2 && arr[1].equalsIgnoreCase("200")) {
                        String decryptedString = RequestEncoder.decryptAes(arr[0], this);
                        String parts[] = decryptedString.split("◘");
                        // A new list replaces the one the adapter holds, so setupGallery below
                        // rebinds the gallery.
                        imageViews = new ArrayList<ImageView>();
                        if (parts.length > 0) {
                            for (int i = 0; i < parts.length; i++) {
                                String imagePart = parts[i].trim();
                                String imageUrl = buildImageUrl(imagePart);
                                imageUrls.add(imageUrl);
                                addImageView(i);
                            }
                            setupGallery();
                        }
                    }
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            serviceHelper.showMessage(getString(R.string.error), ex.getMessage());
        }
    }

    /**
     * Request code 2 is a gallery pick and cameraRequestCode a capture. Each gallery failure shows
     * a message and returns before the upload button is enabled. A cancelled or failed result only
     * shows a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                //the selected image from gallery
                try {
                    // From KITKAT up, the URI path is tried as a file first and the MediaStore
                    // DATA column after that; below KITKAT the path comes from MediaPathResolver,
                    // with a direct query as the fallback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            try {
                                Uri uri = data.getData();
                                String column = MediaStore.Images.Media.DATA;
                                String[] filePathColumn = {column};

                                // For a content URI the path part is usually not a real file, so
                                // the cursor branch resolves the file path.
                                pickedFile = new File(uri.getPath());
                                if (pickedFile.exists()) {
                                    encodeImageToBase64(pickedFile);
                                } else {
                                    Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                                    String imageData;
                                    try {
                                        cursor.moveToFirst();
                                        // If the DATA column is absent, getColumnIndex gives -1
                                        // and getString throws; the catch below shows the message.
                                        imageData = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                                    } finally {
                                        cursor.close();
                                    }
                                    pickedFile = new File(imageData);
                                    if (pickedFile.exists()) {
                                        encodeImageToBase64(pickedFile);
                                    } else {
                                        // Caught a few lines below, where the message is shown and
                                        // the method returns.
                                        throw new Exception("invalid 2 file path");
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                serviceHelper.showMessage("onActivityResult", ex.getMessage());
                                return;
                            }
                        }
                    } else {
                        try {
                            // Any exception while resolving or handling the path falls into the
                            // catch, which retries with a direct DATA-column query and previews
                            // the decoded bitmap.
                            String dataPath = MediaPathResolver.getRealPathFromUri(this, data.getData());
                            handlePickedPath(Build.VERSION.SDK_INT, data.getData().getPath(), dataPath);
                        } catch (Exception ex) {
                            try {
                                ex.printStackTrace();
                                Uri uri = data.getData();
                                String column = MediaStore.Images.Media.DATA;
                                String[] filePathColumn = {column};
                                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                                cursor.moveToFirst();
                                String imageData = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                                cursor.close();
                                pickedFile = new File(imageData);
                                if (pickedFile.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(imageData);
                                    selectedImageView.setImageBitmap(bitmap);
                                } else {
                                    throw new Exception("invalid 1 file path");
                                }
                            } catch (Exception ex1) {
                                ex1.printStackTrace();
                                serviceHelper.showMessage("onActivityResult", ex1.getMessage());
                                return;
                            }
                        }
                    }
                    // Reached only when a gallery file was resolved, since each failure returns
                    // first.
                    uploadButton.setEnabled(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    serviceHelper.showMessage("onActivityResult", ex.getMessage());
                }
            } else if (requestCode == cameraRequestCode) {
                try {
                    // The bitmap is discarded; the call only checks that the captured image can be
                    // read, and an IOException leaves pickedFile and the button unchanged.
                    MediaStore.Images.Media.getBitmap(getContentResolver(), cameraImageUri);
                    pickedFile = cameraFile;
                    uploadButton.setEnabled(true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs even when the read check failed.
                selectedImageView.setImageURI(cameraImageUri);
            }
        } else if (resultCode == RESULT_CANCELED) {
            Toast.makeText(getApplicationContext(), "Canceled", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), "Failed to pick Image", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gallery and camera buttons go through permission requests first. Upload compresses
     * pickedFile with the library's default settings, reassigns pickedFile to the compressed file
     * and sends it; an IOException is only printed and nothing is sent.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSelectFile:
                requestGalleryPermission();
                break;
            case R.id.btnCCamera:
                requestCameraPermission();
                break;
            case R.id.btnUploadFile:
                try {
                    pickedFile = new Compressor(this).compressToFile(pickedFile);
                    uploadFile(pickedFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        // initialize must come before loadAcceptorImages, because it creates the web service
        // caller the request uses.
        initialize();
        this.loadAcceptorImages();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home arrow acts as the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decodes the file, re-encodes it as JPEG at quality 100, Base64-encodes the bytes, then
     * decodes them again to show in the preview. Returns an empty string when the file cannot be
     * decoded as an image, leaving the preview unchanged.
     */
    public String encodeImageToBase64(File image) {
        String imageEncoded = "";
        imageFile = image;
        Bitmap yourSelectedImage = BitmapFactory.decodeFile(imageFile.getPath());
        if (yourSelectedImage == null) {
            return imageEncoded;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byte_arr = stream.toByteArray();
        imageEncoded = Base64.encodeToString(byte_arr, Base64.DEFAULT);
        // Base64.DEFAULT inserts line breaks, which decode accepts, so the round trip yields the
        // same bytes.
        if (imageEncoded.length() > 10) {
            byte[] decodedString = Base64.decode(imageEncoded, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            selectedImageView.setImageBitmap(decodedByte);
            selectedImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        }
        return imageEncoded;
    }

    /**
     * Maps a content URI to a file path by reading the MediaStore DATA column. loadInBackground
     * runs the query on the calling thread, and a null cursor yields null. On an empty cursor
     * moveToFirst fails and getString throws, which the caller in onActivityResult catches.
     */
    public static class MediaPathResolver {
        public static String getRealPathFromUri(Context context, Uri contentUri) {
            String[] proj = {MediaStore.Images.Media.DATA};
            CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
            Cursor cursor = loader.loadInBackground();
            int column_index = 0;
            String result = null;
            if (cursor != null) {
                try {
                    column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    result = cursor.getString(column_index);
                } finally {
                    cursor.close();
                }
            }
            return result;
        }
    }
}

package co.cytavia.app.views;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.cytavia.app.R;
import co.cytavia.app.state.Api;
import co.cytavia.app.state.AppState;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WebActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "WebActivity";
    /**
     * Request codes for camera capture, the camera permission and the gallery pick. They must stay
     * distinct because onActivityResult and onRequestPermissionsResult dispatch on them.
     */
    private static final int REQUEST_TAKE_PICTURE = 4000;
    private static final int REQUEST_GET_TAKE_PICTURE_PERMISSIONS = 4001;
    private static final int REQUEST_PICK_IMAGE = 4002;

    private WebView browser;
    /**
     * Held from onShowFileChooser until it is answered. The WebView waits for onReceiveValue on
     * it, and an empty array tells the page that nothing was chosen.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * The file the camera writes into. It is created in dispatchTakePictureIntent and read back in
     * handleTakePictureResult.
     */
    private File mPhotoFile;

    /**
     * Overwrites the stored fqdn through AppState, opens MainMenuActivity, and finishes so Back
     * does not return to this page.
     */
    private void logout() {
        AppState.create(this).setFqdn("");
        startActivity(new Intent(this, MainMenuActivity.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.v(TAG, "WebActivity # onActivityResult # requestCode=" + requestCode + " # " +
                "resultCode=" + resultCode);
        // Both checks run, but the codes differ, so at most one handler runs; other request codes
        // are ignored.
        if (requestCode == REQUEST_TAKE_PICTURE) {
            handleTakePictureResult(resultCode, intent);
        }
        if (requestCode == REQUEST_PICK_IMAGE) {
            handlePickImageResult(resultCode, intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only CAMERA is requested, so grantResults[0] is its answer. An empty array, as when the
        // request is interrupted, counts as a denial. On a grant, the capture restarts from the
        // beginning.
        if (requestCode == REQUEST_GET_TAKE_PICTURE_PERMISSIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent();
            } else if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(new Uri[]{});
            }
        }
    }

    private void handleTakePictureResult(int resultCode, Intent intent) {
        if (mFilePathCallback == null) return;
        // The camera writes into mPhotoFile and may return no result Intent, so only the file counts.
        if (resultCode == Activity.RESULT_OK) {
            // An empty file means no picture was actually taken
            if (mPhotoFile.length() <= 0) {
                mFilePathCallback.onReceiveValue(new Uri[]{});
                return;
            }
            Uri simpleUri = Uri.fromFile(mPhotoFile);
            mFilePathCallback.onReceiveValue(new Uri[]{simpleUri});
            mFilePathCallback = null;
        } else {
            mFilePathCallback.onReceiveValue(new Uri[]{});
        }
    }

    /**
     * Passes the gallery's content URI from intent.getData() to the page; a cancelled pick gives
     * an empty array.
     */
    private void handlePickImageResult(int resultCode, Intent intent) {
        // Null means the page has no chooser waiting, e.g. after this screen was recreated.
        if (mFilePathCallback == null) return;
        if (resultCode == Activity.RESULT_OK) {
            // When an Image is picked
            mFilePathCallback.onReceiveValue(new Uri[]{intent.getData()});
        } else {
            mFilePathCallback.onReceiveValue(new Uri[]{});
        }
    }

    private void dispatchPickImageIntent() {
        // ACTION_PICK over the shared images collection, wrapped in a chooser titled with
        // select_picture. The reply comes back under REQUEST_PICK_IMAGE.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");
        pickPhoto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(pickPhoto,
                getResources().getString(R.string.select_picture)), REQUEST_PICK_IMAGE);
    }

    /**
     * Builds a three-item dialog. The item order fixes the which values tested in the switch, so
     * reordering the options means changing the cases too.
     */
    private void pickOrTakePicture() {
        final String takePicFromCameraString =
                getResources().getString(R.string.take_photo);
        final String getPicFromGalleryString =
                getResources().getString(R.string.choose_from_gallery);
        final String cancelString =
                getResources().getString(R.string.cancel);
        final String selectOptString =
                getResources().getString(R.string.select_option);
        final CharSequence[] options = {takePicFromCameraString, getPicFromGalleryString, cancelString};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(selectOptString);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();//dismiss alert dialog at first.
                switch(which) {
                    case 0: // 0 is index of takePicFromCameraString in dialog
                        dispatchTakePictureIntent();
                        break;
                    case 1: // 1 is index of getPicFromGalleryString in dialog
                        dispatchPickImageIntent();
                        break;
                    default: // All other cases, such as when cancelString was selected
                        mFilePathCallback.onReceiveValue(new Uri[]{});
                        break;
                }

            }
        });
        // Back or a tap outside the dialog cancels like the cancel item.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mFilePathCallback.onReceiveValue(new Uri[]{});
            }
        });
        builder.show();
    }

    private File createImageFile() throws IOException {
        // The prefix is "JPEG_" plus a 14-digit local timestamp and "_". createTempFile adds a
        // unique part and ".jpg", so two photos taken in the same second still get different files
        // in the app's external Pictures directory.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Has three outcomes: no camera app, the permission still missing, or a capture started with a
     * fresh output file.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Only continue if there's a camera activity to handle the Intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Retried from onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new
                        String[]{Manifest.permission.CAMERA}, REQUEST_GET_TAKE_PICTURE_PERMISSIONS);
            } else {
                // Reset first so that a failed create leaves null: no capture is started and the
                // page gets an empty choice.
                mPhotoFile = null;
                try {
                    mPhotoFile = createImageFile();
                } catch (IOException ex) { // Error occurred while creating the File
                    ex.printStackTrace();
                }
                if (mPhotoFile != null) {
                    // FileProvider turns the file into a content URI that the camera app can write
                    // to. The authority string must match the provider declared for the app.
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "co.cytavia.app.provider",
                            mPhotoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PICTURE);
                } else if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(new Uri[]{});
                }
            }
        } else if (mFilePathCallback != null) { // No camera app: the page gets an empty choice
            mFilePathCallback.onReceiveValue(new Uri[]{});
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // buildFinalUrl completes the address passed by the caller. fullUrl is final so the chrome
        // client below can compare origins against it.
        String url = getIntent().getStringExtra("url");
        final String fullUrl = Api.create().buildFinalUrl(url);

        Log.i(TAG, "Loading web page: " + fullUrl);

        browser = findViewById(R.id.browser);
        WebSettings ws = browser.getSettings();

        // To access localStorage
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);

        // Put a WebViewClient between us and the actual Android WebView implementation
        // so that it's in control. Client will be e.g. what controls, whether pages should be
        // loaded internally and intercept url event handlers.
        browser.setWebViewClient(new WebViewClient() {

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Log.d(TAG, "shouldInterceptRequest? url=" + request.getUrl());
                // Only logs; super returns null, so the WebView loads the resource itself.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { // Before loading a URL at click
                Log.d(TAG, "shouldOverrideUrlLoading? url=" + request.getUrl());
                if (request.getUrl().toString().equals("cytavia://logout")) {
                    Log.i(TAG, "Got logout command.");
                    logout();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        browser.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {

                // Returning true below tells the WebView an answer will come on this callback; the
                // picker flow later gives it through onReceiveValue.
                mFilePathCallback = filePathCallback;
                // Causes the user to pick or take a picture, which afterwards will result in an
                //  Android event handled in `onActivityResult` in this class.
                pickOrTakePicture();
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants the requested resources to pages of the loaded site only
                if (fullUrl != null && isSameOrigin(Uri.parse(fullUrl), request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    Log.w(TAG, "Denied resource request from origin=" + request.getOrigin());
                    request.deny();
                }
            }

        });

        browser.loadUrl(fullUrl);
    }

    private static boolean isSameOrigin(Uri expected, Uri actual) {
        if (expected == null || actual == null
                || expected.getScheme() == null || expected.getHost() == null) {
            return false;
        }
        return expected.getScheme().equalsIgnoreCase(actual.getScheme())
                && expected.getHost().equalsIgnoreCase(actual.getHost())
                && expected.getPort() == actual.getPort();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // Back steps through the WebView history and only finishes the activity once there
                // is none left. Returning true consumes the key either way; other keys go to the
                // default handling.
                case KeyEvent.KEYCODE_BACK:
                    if (browser.canGoBack()) {  // Back button should bring you back in browser
                        browser.goBack();
                    } else {  // or back out of the app if there's no more
                        finish();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}

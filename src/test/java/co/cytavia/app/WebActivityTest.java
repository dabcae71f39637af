package co.cytavia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import co.cytavia.app.state.AppState;
import co.cytavia.app.views.MainMenuActivity;
import co.cytavia.app.views.WebActivity;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String SITE = "https://acme.app-host.example/";

    private ActivityController<WebActivity> controller;
    private WebActivity activity;
    private WebView browser;
    /** What the page's file chooser received; null until it was answered. */
    private Uri[] chosen;

    @Before
    public void openSite() {
        // A camera app, for the take photo choice.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
        controller = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", SITE))
                .setup();
        activity = controller.get();
        browser = activity.findViewById(R.id.browser);
    }

    private ShadowWebView web() {
        return shadowOf(browser);
    }

    private void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void loadsSiteWithQueryStringAndBackGoesBackInHistory() {
        String loaded = web().getLastLoadedUrl();
        assertTrue(loaded, loaded.matches(java.util.regex.Pattern.quote(SITE
                + "?app=1&appplatform=android&appversion=1.0.0&appfeatures=nocordova&cachebuster=")
                + "[0-9a-f-]{36}"));
        assertTrue(browser.getSettings().getJavaScriptEnabled());
        assertTrue(browser.getSettings().getDomStorageEnabled());

        web().setCanGoBack(true);
        back();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web().setCanGoBack(false);
        back();
        assertTrue(activity.isFinishing());
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void logoutLinkForgetsSiteAndOpensMenu() {
        AppState.create(activity).setFqdn(SITE);
        assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(browser, request(SITE + "page")));
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(browser, request("cytavia://logout")));

        assertNull(AppState.create(activity).fqdn());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The page opens its file chooser, which shows the choice dialog. */
    private AlertDialog openChooser() {
        chosen = null;
        web().getWebChromeClient().onShowFileChooser(browser, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen = value;
            }
        }, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        return dialog;
    }

    /** The page opens its file chooser and the user picks the choice at the given index. */
    private void choose(int which) {
        openChooser().getListView().performItemClick(null, which, which);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void fileChooserTakesPhotoPicksFromGalleryOrCancels() throws Exception {
        // Take photo: CAMERA is asked for first, and the camera starts once it is granted.
        choose(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("co.cytavia.app.provider", output.getAuthority());
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
        }
        // Given an output file, a camera app may return no result Intent.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, chosen);

        // Choose from gallery: the picked image's Uri reaches the page.
        choose(1);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen);

        // Cancel, with the item or by leaving the dialog with Back
        choose(2);
        assertArrayEquals(new Uri[]{}, chosen);
        openChooser().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertArrayEquals(new Uri[]{}, chosen);
    }

    @Test
    public void galleryResultAfterRecreationIsIgnored() {
        choose(1);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        WebActivity recreated = controller.recreate().get();
        shadowOf(recreated).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertFalse(recreated.isFinishing());
        assertNull(chosen);
    }

    @Test
    public void deniedCameraPermissionGivesEmptyChoice() {
        choose(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new Uri[]{}, chosen);
    }

    /** A web permission request for the camera, from the given origin. */
    private static class Request extends PermissionRequest {
        final Uri origin;
        String answer;

        Request(String origin) {
            this.origin = Uri.parse(origin);
        }

        public Uri getOrigin() { return origin; }
        public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] resources) { answer = "granted"; }
        public void deny() { answer = "denied"; }
    }

    @Test
    public void webPermissionsGoOnlyToTheSitesOrigin() {
        Request own = new Request("https://acme.app-host.example");
        Request other = new Request("https://other.example");
        Request otherPort = new Request("https://acme.app-host.example:8443");
        web().getWebChromeClient().onPermissionRequest(own);
        web().getWebChromeClient().onPermissionRequest(other);
        web().getWebChromeClient().onPermissionRequest(otherPort);
        assertEquals("granted", own.answer);
        assertEquals("denied", other.answer);
        assertEquals("denied", otherPort.answer);
    }
}

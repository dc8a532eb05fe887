/*
 * Shows the portal in a WebView after login, attaching the bearer token as an Authorization header
 * only to URLs whose host matches the saved login URL's host. Every navigation is intercepted and
 * reloaded by hand so the header can be applied. Offline navigation is blocked with a toast. A
 * login page link clears the session and restarts LoginActivity, and a QR page link also opens a
 * barcode scanner whose result is loaded only if it contains the saved domain. Main-frame load
 * errors blank the page, and Back asks before closing.
 */
package belbelor.mobile.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import belbelor.mobile.app.R;
import belbelor.mobile.app.support.SharedPreferenceManager;
import belbelor.mobile.app.support.Utils;

import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends ComponentActivity {
    String expDate;
    String token;
    String url;
    WebView webView;
    /**
     * Registered as a field initializer because ComponentActivity requires result launchers to be
     * registered before the activity is started. Null contents means the user left the scanner
     * without a result.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(), result -> {
        if (result.getContents() == null) {
            Utils.showToast(this, "Cancelled");
            return;
        }
        String resultStr = result.getContents();
        Log.i("Scan Result -> ", resultStr);
        SharedPreferenceManager pref = new SharedPreferenceManager(this, "belbelor");
        String domain = pref.getValue("Domain", "");
        // The check is a case-insensitive substring test. With Domain "demo", any scanned text
        // containing "demo" anywhere is loaded as a URL.
        if (result == null || !resultStr.toLowerCase().contains(domain.toLowerCase())) {
            Utils.showToast(this, "Invalid data");
        } else {
            // The result goes through getHeadersFor, so the token is sent only when the scanned
            // URL is on the portal host.
            this.webView.loadUrl(resultStr, getHeadersFor(resultStr));
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        SharedPreferenceManager pref = new SharedPreferenceManager(this, "belbelor");
        // The expiry captured here is written back to preferences when a login page link ends the
        // session.
        this.expDate = String.valueOf(pref.getValue("ExpDate", ""));
        Utils.setCurrentActivity(this);
        // Token and URL come from LoginActivity's extras. A non-empty NotificationURL extra
        // replaces URL as the first page to load.
        this.token = getIntent().getStringExtra("Token");
        this.url = getIntent().getStringExtra("URL");
        String notificationUrl = getIntent().getStringExtra("NotificationURL");
        if (notificationUrl != null && notificationUrl.length() > 0) {
            Log.d("Notification URL", notificationUrl);
            this.url = notificationUrl;
        }
        this.webView = findViewById(R.id.web_view);
        // JavaScript is enabled because the portal pages rely on it.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setBuiltInZoomControls(false);
        this.webView.setWebViewClient(getWebViewClient());
        this.webView.loadUrl(this.url, getHeadersFor(this.url));
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; the confirmation dialog decides.
        confirmationPopup();
    }

    private void confirmationPopup() {
        AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(this);
        confirmationDialog.setTitle("Close belbelor");
        confirmationDialog.setMessage("Do you want to close the app?");
        // A cancelable dialog can be dismissed with Back or an outside tap, which keeps the
        // activity open.
        confirmationDialog.setCancelable(true);
        confirmationDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                HomeActivity.this.finish();
            }
        });
        // NO only dismisses the dialog.
        confirmationDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        confirmationDialog.show();
    }

    private void startCaptureActivityForResult() {
        ScanOptions options = new ScanOptions();
        // Camera 0 is used, the beep is off, rotation is allowed, and the scanned barcode image is
        // kept in the result.
        options.setCameraId(0);
        options.setBeepEnabled(false);
        options.setOrientationLocked(false);
        options.setBarcodeImageEnabled(true);
        this.barcodeLauncher.launch(options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both shouldOverrideUrlLoading overloads are implemented because newer platforms call the
     * request form and older ones the string form. Each returns true and loads the URL itself, so
     * getHeadersFor decides the headers for every navigation, since headers passed to loadUrl
     * apply only to that one load.
     */
    private WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!Utils.isInternetAvailable(HomeActivity.this)) {
                    Toast.makeText(HomeActivity.this.getApplicationContext(), "No internet connection, Please try again", Toast.LENGTH_LONG).show();
                    return true;
                } else if (request.getUrl().toString().contains("login.aspx")) {
                    HomeActivity.this.finish();
                    SharedPreferenceManager pref = new SharedPreferenceManager(HomeActivity.this, "belbelor");
                    // This variant resets Token and IsLogin but leaves LoginURL as it is, unlike
                    // the string overload below.
                    pref.setValue("ExpDate", HomeActivity.this.expDate);
                    pref.setValue("Token", "");
                    pref.setValue("IsLogin", false);
                    Intent i = new Intent(HomeActivity.this, LoginActivity.class);
                    // These flags clear the whole task so that LoginActivity becomes its only
                    // activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra("URL", HomeActivity.this.url);
                    HomeActivity.this.startActivity(i);
                    view.loadUrl(request.getUrl().toString(), HomeActivity.this.getHeadersFor(request.getUrl().toString()));
                    return true;
                } else if (request.getUrl().toString().contains("qr.aspx")) {
                    HomeActivity.this.startCaptureActivityForResult();
                    view.loadUrl(request.getUrl().toString(), HomeActivity.this.getHeadersFor(request.getUrl().toString()));
                    return true;
                } else {
                    view.loadUrl(request.getUrl().toString(), HomeActivity.this.getHeadersFor(request.getUrl().toString()));
                    return true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!Utils.isInternetAvailable(HomeActivity.this)) {
                    Toast.makeText(HomeActivity.this.getApplicationContext(), "No internet connection, Please try again", Toast.LENGTH_LONG).show();
                    return true;
                } else if (url.contains("login.aspx")) {
                    HomeActivity.this.finish();
                    SharedPreferenceManager pref = new SharedPreferenceManager(HomeActivity.this, "belbelor");
                    pref.setValue("ExpDate", HomeActivity.this.expDate);
                    pref.setValue("Token", "");
                    // The string overload also saves the intercepted login page URL as LoginURL,
                    // which LoginActivity then uses as its base.
                    pref.setValue("LoginURL", url);
                    pref.setValue("IsLogin", false);
                    Intent i = new Intent(HomeActivity.this, LoginActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra("URL", url);
                    HomeActivity.this.startActivity(i);
                    view.loadUrl(url, HomeActivity.this.getHeadersFor(url));
                    return true;
                } else if (url.contains("qr.aspx")) {
                    HomeActivity.this.startCaptureActivityForResult();
                    view.loadUrl(url, HomeActivity.this.getHeadersFor(url));
                    return true;
                } else {
                    view.loadUrl(url, HomeActivity.this.getHeadersFor(url));
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // When offline, super is called a second time with an empty URL and a toast is
                // shown.
                if (!Utils.isInternetAvailable(HomeActivity.this)) {
                    super.onPageStarted(view, "", favicon);
                    Toast.makeText(HomeActivity.this.getApplicationContext(), "No internet connection, Please try again", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only failures of the main document blank the page; errors for images, scripts
                // and other subresources are ignored.
                if (request.isForMainFrame()) {
                    HomeActivity.this.webView.loadUrl("about:blank");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                HomeActivity.this.webView.loadUrl("about:blank");
            }
        };
    }

    /**
     * A new map is built on each call so that callers never share header state.
     */
    private Map<String, String> getCustomHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", String.format("Bearer %s", this.token));
        return headers;
    }

    private Map<String, String> getHeadersFor(String target) {
        if (target == null) {
            return new HashMap<>();
        }
        SharedPreferenceManager pref = new SharedPreferenceManager(this, "belbelor");
        // The portal host is read from preferences on each call, so a LoginURL changed by a logout
        // redirect affects later loads.
        String portalHost = Uri.parse(String.valueOf(pref.getValue("LoginURL", ""))).getHost();
        Uri uri = Uri.parse(target);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host != null && portalHost != null && host.equalsIgnoreCase(portalHost)
                && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
            return getCustomHeaders();
        }
        return new HashMap<>();
    }
}

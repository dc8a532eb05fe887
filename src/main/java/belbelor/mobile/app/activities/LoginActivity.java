/*
 * Loads the portal's mobile login page in a WebView and, after each page finishes, injects script
 * that passes the page HTML to a JavaScript bridge. When that HTML contains the hidden token
 * field, processLoginResponse extracts the token and return URL, decodes claims from the token,
 * and stores expiry, token and return URL. It then registers the device with a background POST and
 * replaces itself with HomeActivity. A Firebase messaging token fetched asynchronously at start is
 * sent as the subscriber id.
 */
package belbelor.mobile.app.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import belbelor.mobile.app.R;
import belbelor.mobile.app.support.SharedPreferenceManager;
import belbelor.mobile.app.support.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    private static final String CHARSET = "ISO-8859-1";
    WebView webView;
    /**
     * This default is what gets sent if the Firebase token fetch has not finished, or has failed,
     * by the time the subscribe request runs.
     */
    public String token = "0000";
    public String email = "";
    public String header = "";
    public String headerAuth = "";
    String loginResponse = "";
    String subscribeURL = "";
    /**
     * Returning false lets the WebView follow every link itself, so all pages of the login flow
     * load inside it.
     */
    WebViewClient WebClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        // Runs for every finished page, so the bridge sees each page of the flow until one
        // contains the token field.
        @Override
        public void onPageFinished(WebView view, String url) {
            // Hands the rendered page back to MyJavaScriptInterface.showHTML
            LoginActivity.this.webView.loadUrl("javascript:HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The token fetch starts first so it has the most time to complete before login finishes.
        getToken();
        SharedPreferenceManager pref = new SharedPreferenceManager(this, "belbelor");
        String loginURL = pref.getValue("LoginURL", "");
        this.headerAuth = pref.getValue("Token", "");
        this.webView = findViewById(R.id.web_view);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setBuiltInZoomControls(false);
        this.webView.setWebViewClient(this.WebClient);
        // A token saved from a previous session is sent as an Authorization header on the login
        // page request when one exists.
        if (this.headerAuth == null || this.headerAuth.length() <= 0) {
            this.webView.loadUrl(loginURL + "/login.aspx?mode=mobile");
        } else {
            this.webView.loadUrl(loginURL + "/login.aspx?mode=mobile", getCustomHeaders());
        }
        // The name "HtmlViewer" must match the object called by the script injected in
        // onPageFinished.
        this.webView.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");
    }

    private void getToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    LoginActivity.this.token = task.getResult();
                    Log.d("FirebaseTOken->", LoginActivity.this.token);
                }
            }
        });
    }

    public void processLoginResponse() {
        // The markers must match the markup exactly: id before value, with double quotes. For
        // example, <input id="hdn_token" value="aaa.bbb"> gives "aaa.bbb".
        this.header = StringUtils.substringBetween(this.loginResponse, "id=\"hdn_token\" value=\"", "\">");
        String retURL = StringUtils.substringBetween(this.loginResponse, "id=\"hdn_ret_url\" value=\"", "\">");
        // Only the text before the first dot is Base64-decoded; "aaa.bbb" decodes "aaa" and
        // expects JSON holding exp, aud and email.
        String claims = Utils.decodeBase64(this.header.substring(0, this.header.indexOf(".")));
        try {
            // A missing claim throws a JSONException that is caught here. Preferences are then
            // left unwritten, but the flow still goes on to subscribe and open HomeActivity.
            String expStr = new JSONObject(claims).getString("exp");
            // aud becomes the base of the subscribe URL, with "subscribe.ashx" appended directly,
            // so it needs a trailing slash.
            this.subscribeURL = new JSONObject(claims).getString("aud");
            this.email = new JSONObject(claims).getString("email");
            SharedPreferenceManager pref = new SharedPreferenceManager(this, "belbelor");
            pref.setValue("ExpDate", expStr);
            pref.setValue("Token", this.header);
            pref.setValue("URL", retURL);
            pref.setValue("IsLogin", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The task runs in the background and reads this activity's fields. finish() below does
        // not cancel it.
        new HTTPReqTask().execute();
        finish();
        Intent i = new Intent(this, HomeActivity.class);
        // These flags clear the task so Back from HomeActivity cannot return to the login page.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("Token", this.header);
        i.putExtra("URL", retURL);
        startActivity(i);
    }

    /**
     * POSTs form-encoded device details to the subscribe URL with the bearer token. A non-200
     * status throws, is caught and printed, and the response lines are only logged. The connection
     * is disconnected in finally whenever it was opened.
     */
    class HTTPReqTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            HttpURLConnection client = null;
            try {
                String cameraPermission = "not given";
                // Camera permission is reported as "granted" or "not given".
                if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    cameraPermission = "granted";
                }
                Map<String, String> params = new HashMap<>();
                params.put("subscriber_id", LoginActivity.this.token);
                params.put("email", LoginActivity.this.email);
                params.put("device_type", "android");
                params.put("os_version", Build.VERSION.RELEASE);
                params.put("model", Build.MODEL);
                params.put("manufacturer", Build.BRAND);
                params.put("camera_permission", cameraPermission);
                String param = LoginActivity.this.paramsToString(params);
                String url = LoginActivity.this.subscribeURL + "subscribe.ashx";
                client = (HttpURLConnection) new URL(url).openConnection();
                client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                client.addRequestProperty("Authorization", "Bearer " + LoginActivity.this.header);
                client.setRequestMethod("POST");
                client.setDoOutput(true);
                client.setDoInput(true);
                // A chunk length of 0 selects the default chunk size, so the body is streamed
                // without a Content-Length header.
                client.setChunkedStreamingMode(0);
                BufferedOutputStream outputStream = new BufferedOutputStream(client.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(param);
                writer.flush();
                // Reading the response code completes the request, sending the flushed body.
                int responseCode = client.getResponseCode();
                if (responseCode != 200) {
                    throw new IOException("Invalid response from server: " + responseCode);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    Log.i("data", line);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (client != null) {
                    client.disconnect();
                }
            }
            return null;
        }
    }

    /**
     * Uri.Builder percent-encodes each key and value; for example, {email=a b} gives
     * "email=a%20b". Pair order follows HashMap iteration, and a null or empty map gives "".
     */
    private String paramsToString(Map<String, String> params) {
        String query = "";
        if (params != null && !params.isEmpty()) {
            Uri.Builder builder = new Uri.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            query = builder.build().getEncodedQuery();
        }
        return query;
    }

    /**
     * Bridge methods run on the WebView's own background thread, not the UI thread, so
     * processLoginResponse is called from that thread.
     */
    class MyJavaScriptInterface {
        private Context ctx;

        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            LoginActivity.this.loginResponse = html;
            // Pages without the hidden token field are stored in loginResponse and otherwise
            // ignored.
            if (LoginActivity.this.loginResponse.contains("hdn_token")) {
                LoginActivity.this.processLoginResponse();
            }
        }
    }

    private Map<String, String> getCustomHeaders() {
        Map<String, String> headers = new HashMap<>();
        // headerAuth is the token saved in preferences by an earlier login.
        headers.put("Authorization", String.format("Bearer %s", this.headerAuth));
        return headers;
    }
}

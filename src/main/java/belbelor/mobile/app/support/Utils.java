/*
 * Static helpers used by the activities: a connectivity check, long toasts (one carries the fixed
 * no-internet message), a holder for the current activity, and decoding of one base64url token
 * segment into UTF-8 text.
 */
package belbelor.mobile.app.support;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

public class Utils {
    private static Activity currentActivity;

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active; the null check turns that
        // into false instead of a crash.
        return info != null && info.isConnected();
    }

    public static void showNoInternetConnectionToast(Context context) {
        showToast(context, "No internet connection, Please try again");
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    // A token's segment is base64url without padding, as in a JWT
    public static String decodeBase64(String value) {
        return new String(Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}

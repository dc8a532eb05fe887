/*
 * Reads the stored session expiry when the activity is created and checks it each time the
 * activity resumes. Once the expiry has passed, it clears the session keys in the shared
 * preference store and opens LoginActivity with the saved login URL.
 */
package belbelor.mobile.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;

import belbelor.mobile.app.support.DateUtils;
import belbelor.mobile.app.support.SharedPreferenceManager;

import java.util.Date;

public class BaseActivity extends Activity {
    String expDate;
    double latitude = 0.0d;
    double longitude = 0.0d;
    GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferenceManager pref = new SharedPreferenceManager(this, "belbelor");
        // The expiry is read only here, so a value written later by another screen is not seen
        // until this activity is recreated.
        this.expDate = String.valueOf(pref.getValue("ExpDate", ""));
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // An empty expiry means no session is recorded, so the check is skipped entirely.
            if (this.expDate.length() != 0) {
                // Only a positive difference counts as expired; what the sign means is decided by
                // DateUtils.getDateDiff.
                long diff = DateUtils.getDateDiff(this.expDate, new Date());
                if (diff > 0) {
                    SharedPreferenceManager pref = new SharedPreferenceManager(this, "belbelor");
                    // The login URL is read before the other keys are reset, and it is itself left
                    // in place.
                    String loginURL = pref.getValue("LoginURL", "");
                    pref.setValue("ExpDate", "");
                    pref.setValue("URL", "");
                    pref.setValue("IsLogin", false);
                    Intent i = new Intent(this, LoginActivity.class);
                    i.putExtra("URL", loginURL);
                    startActivity(i);
                    Toast.makeText(this, "Session expired, Please login again", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            // Any exception from the expiry check is printed and swallowed, which leaves the user
            // on the current screen.
            e.printStackTrace();
        }
    }
}

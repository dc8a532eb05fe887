/*
 * Takes a short domain name from the user, builds an HTTPS portal URL from it, stores both in
 * shared preferences and hands over to LoginActivity. The keyboard opens on start so the user can
 * type at once.
 */
package belbelor.mobile.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import belbelor.mobile.app.R;
import belbelor.mobile.app.support.SharedPreferenceManager;
import belbelor.mobile.app.support.Utils;

public class DomainActivity extends Activity {
    EditText etDomain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domain);
        this.etDomain = findViewById(R.id.et_domain);
        this.etDomain.requestFocus();
        // SOFT_INPUT_STATE_VISIBLE asks for the keyboard when the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickNext(View view) {
        String domain = this.etDomain.getText().toString();
        // Connectivity is checked before the input; when offline, nothing is saved and only a
        // toast is shown.
        if (Utils.isInternetAvailable(this)) {
            // Only emptiness is rejected; spaces or dots are passed through into the URL
            // unchanged.
            if (domain.length() == 0) {
                Toast.makeText(this, "Please enter valid URL", Toast.LENGTH_LONG).show();
                return;
            }
            String url = "https://" + domain + ".portal.example";
            SharedPreferenceManager pref = new SharedPreferenceManager(this, "belbelor");
            // LoginActivity reads LoginURL from preferences rather than from the intent extra, so
            // this write must happen before startActivity. HomeActivity later matches scanned
            // codes against Domain.
            pref.setValue("LoginURL", url);
            pref.setValue("Domain", domain);
            // Finishing first keeps this screen off the back stack.
            finish();
            Intent i = new Intent(this, LoginActivity.class);
            i.putExtra("LoginURL", url);
            startActivity(i);
            return;
        }
        Utils.showNoInternetConnectionToast(this);
    }
}

/*
 * Initializes Firebase at process start so that later Firebase calls, such as the messaging token
 * request, find a default app.
 */
package belbelor.mobile.app.activities;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public class BelbelorApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }
}

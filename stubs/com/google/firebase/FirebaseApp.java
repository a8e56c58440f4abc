// Stand-in for Firebase's FirebaseApp: initialising keeps the one app object; there is no
// Firebase project here, so nothing is set up beyond it.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}

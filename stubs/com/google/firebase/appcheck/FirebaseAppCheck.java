// Stand-in for Firebase App Check (firebase-appcheck); hands out a fixed placeholder token.
package com.google.firebase.appcheck;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAppCheck {
    private static final FirebaseAppCheck INSTANCE = new FirebaseAppCheck();

    private FirebaseAppCheck() {
    }

    public static FirebaseAppCheck getInstance() {
        return INSTANCE;
    }

    /**
     * forceRefresh is ignored; every call gives the same token.
     */
    public Task<AppCheckToken> getAppCheckToken(boolean forceRefresh) {
        return Tasks.forResult(new AppCheckToken("stand-in-app-check-token"));
    }
}

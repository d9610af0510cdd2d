// Stand-in for the Firebase App Check token (firebase-appcheck).
package com.google.firebase.appcheck;

public class AppCheckToken {
    private final String token;

    AppCheckToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

// Stand-in for AndroidHttp (google-http-client-android): returns the plain java.net transport.
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

public class AndroidHttp {
    public static HttpTransport newCompatibleTransport() {
        return new NetHttpTransport();
    }
}

// Stand-in for the User Messaging Platform ConsentForm listener type (user-messaging-platform).
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}

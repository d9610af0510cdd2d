/*
 * Application startup stores the application context in a static field, initialises the Sugar ORM,
 * applies the saved theme and creates the analytics instance. Static getters then expose these
 * values and two billing handles. The billing fields are never assigned here, so they read null
 * until some other code sets them.
 */
package com.ralvatec.newmemo;

import android.app.Application;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.orm.SugarContext;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.ThemeHelper;

/**
 * The application: holds the app context and the billing and analytics clients the screens share.
 */
public class AppClass extends Application {
    public static Context context;
    public static BillingClient billingClient;
    public static BillingProcessor billingContext;
    private static FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Must run before any SugarRecord is loaded or saved.
        SugarContext.init(this);
        ThemeHelper.INSTANCE.applyTheme(AppPreferenceManager.getAppTheme());
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public static Context getContext() {
        return context;
    }

    public static BillingClient getBillingClient() {
        return billingClient;
    }

    public static BillingProcessor getBillingContext() {
        return billingContext;
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }
}

// Stand-in for the User Messaging Platform FormError (user-messaging-platform).
package com.google.android.ump;

public class FormError {
}

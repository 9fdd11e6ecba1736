/* Stand-in for Firebase's GenericTypeIndicator (see FirebaseDatabase): getValue hands back the stored maps and lists. */
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}

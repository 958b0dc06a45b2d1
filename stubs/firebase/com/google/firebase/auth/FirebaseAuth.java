// Stand-in for Firebase Authentication, the sign-in service, which no registry here serves: one
// instance per process whose user is null until signInAnonymously() and again after signOut().
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private volatile FirebaseUser user;

    public static FirebaseAuth getInstance() { return instance; }

    public FirebaseUser getCurrentUser() { return user; }

    /**
     * User set at once; Firebase signs in asynchronously instead.
     */
    public void signInAnonymously() { user = new FirebaseUser(); }

    public void signOut() { user = null; }
}

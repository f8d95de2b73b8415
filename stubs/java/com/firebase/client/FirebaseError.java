// Stand-in for the Firebase client: the error passed to onCancelled, here when the local database
// file can't be read or parsed (the cause is logged by Firebase). Written from this app's callers
// only. This is not the real client.
package com.firebase.client;

public class FirebaseError {

    FirebaseError() {
    }
}

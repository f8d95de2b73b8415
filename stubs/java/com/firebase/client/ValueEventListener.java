// Stand-in for the Firebase client: callbacks of a value read.
// Written from this app's callers only. This is not the real client.
package com.firebase.client;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(FirebaseError error);
}

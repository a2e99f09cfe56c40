// Stand-in for Firebase's FirebaseInstanceId (firebase-iid), which needs Google Play services and
// Google's push servers. It issues one token for the install, as the real one does for a sender.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String installId = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken(String senderId, String scope) throws IOException {
        // Built locally; Firebase fetches it over the network.
        return installId + ":" + scope + "-" + senderId;
    }
}

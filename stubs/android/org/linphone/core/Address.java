// Stand-in for linphone-sdk (org.linphone.core), which is not served on Maven Central: only the
// members that the app calls, with the SDK's names and signatures. No SIP or audio is carried.
package org.linphone.core;

import androidx.annotation.NonNull;

public class Address {
    private final String uri;

    Address(String uri) { this.uri = uri; }

    @NonNull
    public String asStringUriOnly() { return uri; }

    @Override
    public String toString() { return uri; }
}

// Stand-in for linphone-sdk (org.linphone.core), which is not served on Maven Central: only the
// members that the app calls, with the SDK's names and signatures. No SIP or audio is carried.
package org.linphone.core;

import androidx.annotation.NonNull;

public interface CoreListener {
    void onCallStateChanged(@NonNull Core core, @NonNull Call call, Call.State state, @NonNull String message);
}

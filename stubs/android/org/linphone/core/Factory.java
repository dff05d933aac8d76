// Stand-in for linphone-sdk (org.linphone.core), which is not served on Maven Central: only the
// members that the app calls, with the SDK's names and signatures. No SIP or audio is carried.
package org.linphone.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Entry point: makes cores. Config paths are ignored. */
public class Factory {
    private static Factory instance;

    protected Factory() {}

    @NonNull
    public static synchronized Factory instance() {
        if (instance == null) instance = new Factory();
        return instance;
    }

    public void setDebugMode(boolean enable, @Nullable String tag) {}

    /** systemContext is an android.content.Context; its AudioManager tells which devices exist. */
    @NonNull
    public Core createCore(@Nullable String configPath, @Nullable String factoryConfigPath, @Nullable Object systemContext) {
        return new Core(systemContext);
    }
}

// Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Its SIP
// signalling is handed on to JAIN-SIP; it has no media (no RTP, no audio device).
package org.linphone.core;

import android.content.Context;
import android.util.Log;

public class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean enable, String tag) {
        Log.i("Factory", "debug mode " + enable + " (" + tag + ")");
    }

    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core();
    }

    public Address createAddress(String address) {
        return new Address();
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm,
                                   String domain, String algorithm) {
        return new AuthInfo(username, passwd, domain);
    }
}

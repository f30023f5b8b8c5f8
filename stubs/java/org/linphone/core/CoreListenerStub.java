// Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Its SIP
// signalling is handed on to JAIN-SIP; it has no media (no RTP, no audio device).
package org.linphone.core;

public class CoreListenerStub {
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }

    public void onRegistrationStateChanged(Core core, ProxyConfig cfg, RegistrationState state, String message) {
    }
}

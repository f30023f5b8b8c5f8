// Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Its SIP
// signalling is handed on to JAIN-SIP; it has no media (no RTP, no audio device).
package org.linphone.core;

public class ProxyConfig {
    private String serverAddr;
    private int expires;
    private Address identity;
    private boolean registerEnabled;
    volatile RegistrationState state = RegistrationState.None;
    // The REGISTER dialog: one Call-ID for every refresh, with a rising CSeq
    String callId;
    long cseq;

    public void edit() {
    }

    public void done() {
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    Address getIdentityAddress() {
        return identity;
    }

    public void setIdentityAddress(Address identity) {
        this.identity = identity;
    }

    boolean registerEnabled() {
        return registerEnabled;
    }

    public void enableRegister(boolean enable) {
        this.registerEnabled = enable;
    }

    public RegistrationState getState() {
        return state;
    }
}

// Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Its SIP
// signalling is handed on to JAIN-SIP; it has no media (no RTP, no audio device).
package org.linphone.core;

public class AuthInfo {
    final String username;
    final String password;
    final String domain;

    AuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }
}

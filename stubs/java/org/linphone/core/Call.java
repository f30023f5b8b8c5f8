// Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Its SIP
// signalling is handed on to JAIN-SIP; it has no media (no RTP, no audio device).
package org.linphone.core;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;

public class Call {
    public enum State {
        IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, Error, End,
        Released
    }

    public enum Dir {
        Incoming, Outgoing
    }

    private final Core core;
    private final Dir dir;
    private final Address remoteAddress;
    private final CallLog callLog;
    volatile State state;
    // SIP side, set as messages come and go (the reported state follows in Core.iterate)
    ServerTransaction serverTransaction;
    ClientTransaction clientTransaction;
    Dialog dialog;
    volatile boolean answered;
    volatile boolean ended;

    Call(Core core, Dir dir, String remoteUser, String callId) {
        this.core = core;
        this.dir = dir;
        this.remoteAddress = new Address();
        this.remoteAddress.setUsername(remoteUser);
        this.callLog = new CallLog(callId);
    }

    public State getState() {
        return state;
    }

    public Dir getDir() {
        return dir;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public CallLog getCallLog() {
        return callLog;
    }

    public void accept() {
        core.accept(this);
    }

    public void decline(Reason reason) {
        core.decline(this, reason.statusCode);
    }

    public void terminate() {
        core.terminate(this);
    }

    public void sendDtmf(char dtmf) {
        core.sendDtmf(this, dtmf);
    }
}

// Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Its SIP
// signalling is handed on to JAIN-SIP over TCP; it has no media (no RTP, no audio device), so
// DTMF digits go to the peer as SIP INFO. As in the SDK, states change and listeners hear of it
// only inside iterate(), in the order things happened.
package org.linphone.core;

import android.util.Log;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.stack.SIPDialog;
import gov.nist.javax.sip.stack.SIPServerTransaction;

public class Core {
    private static final String TAG = "LinphoneCore";
    private static final AtomicInteger STACK_COUNT = new AtomicInteger();
    private static final Random RANDOM = new Random();

    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
    private final List<ProxyConfig> proxyConfigs = new CopyOnWriteArrayList<>();
    private final List<AuthInfo> authInfos = new CopyOnWriteArrayList<>();
    private volatile ProxyConfig defaultProxyConfig;

    // Settings kept for the engine; there is no media here to apply them to
    private boolean echoCancellation;
    private boolean echoLimiter;
    /**
     * Only stored here; no keep-alive is ever sent on the SIP connection, unlike Linphone, which
     * sends keep-alives when this is enabled.
     */
    private boolean keepAlive;
    private boolean rfc2833ForDtmf;
    private boolean infoForDtmf;
    /**
     * Kept but never used, since the requests built here carry no User-Agent header, unlike
     * Linphone, which sends name/version in that header.
     */
    private String userAgent;
    /**
     * Never played here, unlike Linphone, which plays this file for incoming calls.
     */
    private String ring;

    private final AddressFactory addressFactory;
    private final HeaderFactory headerFactory;
    private final MessageFactory messageFactory;
    // Made when a request first needs them, dropped by stop()
    private SipStack sipStack;
    private SipProvider sipProvider;
    private ListeningPoint listeningPoint;
    private AuthenticationHelper authenticationHelper;

    Core() {
        // Made directly, not through SipFactory, so that they and the stack share this class loader
        addressFactory = new AddressFactoryImpl();
        headerFactory = new HeaderFactoryImpl();
        messageFactory = new MessageFactoryImpl();
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    public void enableEchoCancellation(boolean enable) {
        echoCancellation = enable;
    }

    public void enableEchoLimiter(boolean enable) {
        echoLimiter = enable;
    }

    public void setUserAgent(String name, String version) {
        userAgent = name + "/" + version;
    }

    public void setUseRfc2833ForDtmf(boolean use) {
        rfc2833ForDtmf = use;
    }

    public void setUseInfoForDtmf(boolean use) {
        infoForDtmf = use;
    }

    public void enableKeepAlive(boolean enable) {
        keepAlive = enable;
    }

    public void setRing(String path) {
        ring = path;
    }

    public void startEchoCancellerCalibration() {
        // No calibration result ever reaches the listeners here, unlike Linphone, which reports
        // the outcome through its core listener when calibration ends.
        Log.i(TAG, "Echo canceller calibration: no audio device here, nothing to measure");
    }

    public void start() {
        // Only logs; the SIP stack is built later by provider() on the first REGISTER or INVITE,
        // whereas Linphone's start() brings the core up at this call.
        Log.i(TAG, "Core started");
    }

    /**
     * Ends the registration and the connection.
     */
    public synchronized void stop() {
        ProxyConfig cfg = defaultProxyConfig;
        if (sipProvider != null && cfg != null && cfg.getState() == RegistrationState.Ok) {
            sendRegister(cfg, 0);
        }
        if (sipStack != null) {
            sipStack.stop();
        }
        sipStack = null;
        sipProvider = null;
    }

    /**
     * Delivers what happened since the last call, in order, to the listeners.
     */
    public void iterate() {
        Runnable event;
        while ((event = events.poll()) != null) {
            event.run();
        }
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig();
    }

    public void addProxyConfig(ProxyConfig cfg) {
        // Sends nothing here, because REGISTER goes out only from refreshRegisters, whereas
        // Linphone starts registering an added proxy config that has registration enabled.
        proxyConfigs.add(cfg);
    }

    public void removeProxyConfig(ProxyConfig cfg) {
        proxyConfigs.remove(cfg);
        if (cfg == defaultProxyConfig) {
            defaultProxyConfig = null;
        }
    }

    public void clearProxyConfig() {
        proxyConfigs.clear();
        defaultProxyConfig = null;
    }

    public ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public void setDefaultProxyConfig(ProxyConfig cfg) {
        defaultProxyConfig = cfg;
    }

    public void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    /**
     * REGISTER for the default proxy config, if it registers.
     */
    public void refreshRegisters() {
        // Only the default proxy config registers here, and its registration is never renewed
        // before it expires, unlike Linphone, which re-registers every proxy config and renews
        // registrations on its own.
        ProxyConfig cfg = defaultProxyConfig;
        if (cfg != null && cfg.registerEnabled()) {
            sendRegister(cfg, cfg.getExpires());
        }
    }

    /**
     * INVITE to sip:to@domain over the default proxy config's server.
     */
    public synchronized Call invite(String to) {
        ProxyConfig cfg = defaultProxyConfig;
        if (cfg == null) {
            // Throws here, where Linphone's invite returns null for a call it cannot place.
            throw new IllegalStateException("No proxy config to call " + to);
        }
        Call call = null;
        try {
            SipProvider provider = provider(cfg);
            String callId = provider.getNewCallId().getCallId();
            // The argument is always used as the user part at the identity's domain, unlike
            // Linphone, which also accepts a full SIP address.
            SipURI target = addressFactory.createSipURI(to, cfg.getIdentityAddress().getDomain());
            ClientTransaction ct = provider.getNewClientTransaction(newRequest(Request.INVITE, target, to, callId, 1, cfg));
            call = new Call(this, Call.Dir.Outgoing, to, callId);
            call.clientTransaction = ct;
            call.dialog = ct.getDialog();
            call.dialog.setApplicationData(call);
            report(call, Call.State.OutgoingInit, "Starting outgoing call");
            report(call, Call.State.OutgoingProgress, "Outgoing call in progress");
            ct.sendRequest();
            return call;
        } catch (Exception e) {
            if (call != null) {
                end(call, Call.State.Error, e.getMessage());
            }
            throw new IllegalStateException("Call to " + to + " failed", e);
        }
    }

    synchronized void accept(Call call) {
        // Answered before the 200 goes out: the peer's ACK may come back before sendResponse returns
        call.answered = true;
        try {
            // The 200 here carries no SDP body, unlike Linphone, which answers with its session
            // description.
            Response ok = response(call.serverTransaction.getRequest(), Response.OK);
            // JAIN-SIP starts the 200's retransmission timer after sending it, and its dialog records
            // an ACK only while that timer is set: started first, an ACK that comes back at once stops it
            ((SIPDialog) call.dialog).startRetransmitTimer((SIPServerTransaction) call.serverTransaction, ok);
            call.serverTransaction.sendResponse(ok);
        } catch (Exception e) {
            Log.w(TAG, "accept: " + e);
        }
    }

    synchronized void decline(Call call, int statusCode) {
        try {
            call.serverTransaction.sendResponse(response(call.serverTransaction.getRequest(), statusCode));
        } catch (Exception e) {
            Log.w(TAG, "decline: " + e);
        }
        end(call, Call.State.End, "Call declined");
    }

    /**
     * BYE on an established call, CANCEL on an outgoing one not yet answered, 603 on an incoming
     * one not answered. As in the SDK, the message goes out from iterate(), after the listeners
     * have heard End; then Released.
     */
    synchronized void terminate(final Call call) {
        if (call.ended) {
            return;
        }
        call.ended = true;
        report(call, Call.State.End, "Call terminated");
        events.add(new Runnable() {
            @Override
            public void run() {
                hangUp(call);
            }
        });
        report(call, Call.State.Released, "Call released");
    }

    private synchronized void hangUp(Call call) {
        try {
            if (call.answered) {
                call.dialog.sendRequest(sipProvider.getNewClientTransaction(call.dialog.createRequest(Request.BYE)));
            } else if (call.getDir() == Call.Dir.Outgoing) {
                sipProvider.getNewClientTransaction(call.clientTransaction.createCancel()).sendRequest();
            } else {
                call.serverTransaction.sendResponse(response(call.serverTransaction.getRequest(), Response.DECLINE));
            }
        } catch (Exception e) {
            Log.w(TAG, "terminate: " + e);
        }
    }

    /**
     * Always sends the digit as SIP INFO and ignores setUseRfc2833ForDtmf and setUseInfoForDtmf,
     * unlike Linphone, which follows those settings and can send RFC 2833 events in the audio
     * stream.
     */
    synchronized void sendDtmf(Call call, char dtmf) {
        if (!call.answered) {
            Log.w(TAG, "sendDtmf: no media before the call is answered");
            return;
        }
        try {
            Request info = call.dialog.createRequest(Request.INFO);
            info.setContent("Signal=" + dtmf + "\r\n", headerFactory.createContentTypeHeader("application", "dtmf-relay"));
            call.dialog.sendRequest(sipProvider.getNewClientTransaction(info));
        } catch (Exception e) {
            Log.w(TAG, "sendDtmf: " + e);
        }
    }

    private void report(final Call call, final Call.State state, final String message) {
        events.add(new Runnable() {
            @Override
            public void run() {
                call.state = state;
                for (CoreListenerStub listener : listeners) {
                    listener.onCallStateChanged(Core.this, call, state, message);
                }
            }
        });
    }

    private void report(final ProxyConfig cfg, final RegistrationState state, final String message) {
        events.add(new Runnable() {
            @Override
            public void run() {
                cfg.state = state;
                for (CoreListenerStub listener : listeners) {
                    listener.onRegistrationStateChanged(Core.this, cfg, state, message);
                }
            }
        });
    }

    /** Reports the call's last state (End or Error), then Released. */
    private void end(Call call, Call.State state, String message) {
        call.ended = true;
        report(call, state, message);
        report(call, Call.State.Released, "Call released");
    }

    private synchronized void sendRegister(ProxyConfig cfg, int expires) {
        try {
            SipProvider provider = provider(cfg);
            Address identity = cfg.getIdentityAddress();
            if (cfg.callId == null) {
                cfg.callId = provider.getNewCallId().getCallId();
            }
            Request request = newRequest(Request.REGISTER, addressFactory.createSipURI(null, identity.getDomain()),
                    identity.getUsername(), cfg.callId, ++cfg.cseq, cfg);
            request.addHeader(headerFactory.createExpiresHeader(expires));
            ClientTransaction ct = provider.getNewClientTransaction(request);
            ct.setApplicationData(cfg);
            if (expires > 0) {
                report(cfg, RegistrationState.Progress, "Registration in progress");
            }
            ct.sendRequest();
        } catch (Exception e) {
            Log.w(TAG, "REGISTER failed: " + e);
            report(cfg, RegistrationState.Failed, "No connection to " + cfg.getServerAddr());
        }
    }

    /**
     * A request from the proxy config's identity, routed to its server address.
     */
    private Request newRequest(String method, SipURI target, String toUser, String callId, long cseq, ProxyConfig cfg)
            throws Exception {
        Address identity = cfg.getIdentityAddress();
        FromHeader from = headerFactory.createFromHeader(addressFactory.createAddress(
                addressFactory.createSipURI(identity.getUsername(), identity.getDomain())), Long.toHexString(RANDOM.nextLong()));
        ToHeader to = headerFactory.createToHeader(addressFactory.createAddress(
                addressFactory.createSipURI(toUser, identity.getDomain())), null);
        Request request = messageFactory.createRequest(target, method, headerFactory.createCallIdHeader(callId),
                headerFactory.createCSeqHeader(cseq, method), from, to,
                new ArrayList<>(Collections.singletonList(headerFactory.createViaHeader(
                        listeningPoint.getIPAddress(), listeningPoint.getPort(), ListeningPoint.TCP, null))),
                headerFactory.createMaxForwardsHeader(70));
        SipURI route = (SipURI) addressFactory.createURI(cfg.getServerAddr());
        route.setLrParam();
        request.addHeader(headerFactory.createRouteHeader(addressFactory.createAddress(route)));
        request.addHeader(contact());
        return request;
    }

    private javax.sip.header.ContactHeader contact() throws Exception {
        ProxyConfig cfg = defaultProxyConfig;
        SipURI uri = addressFactory.createSipURI(cfg == null ? null : cfg.getIdentityAddress().getUsername(),
                listeningPoint.getIPAddress());
        uri.setPort(listeningPoint.getPort());
        uri.setTransportParam(ListeningPoint.TCP);
        return headerFactory.createContactHeader(addressFactory.createAddress(uri));
    }

    private Response response(Request request, int statusCode) throws Exception {
        Response response = messageFactory.createResponse(statusCode, request);
        if (Request.INVITE.equals(request.getMethod())) {
            ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
            to.setTag(Integer.toHexString(((FromHeader) request.getHeader(FromHeader.NAME)).getTag().hashCode()));
            response.addHeader(contact());
        }
        return response;
    }

    /**
     * The SIP stack, listening on TCP at the local address that reaches the proxy's server.
     */
    private SipProvider provider(ProxyConfig cfg) throws Exception {
        if (sipProvider == null) {
            SipURI server = (SipURI) addressFactory.createURI(cfg.getServerAddr());
            String localIp;
            try (DatagramSocket probe = new DatagramSocket()) {
                probe.connect(InetAddress.getByName(server.getHost()), server.getPort());
                localIp = probe.getLocalAddress().getHostAddress();
            }
            int port;
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME", "linphone-core-" + STACK_COUNT.incrementAndGet());
            properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
            sipStack = new SipStackImpl(properties);
            // Always TCP; the transport set on the proxy's Address is never read in this stub,
            // unlike Linphone, which uses the configured transport.
            listeningPoint = sipStack.createListeningPoint(localIp, port, ListeningPoint.TCP);
            SipProvider provider = sipStack.createSipProvider(listeningPoint);
            provider.addSipListener(new Signalling());
            authenticationHelper = ((SipStackExt) sipStack).getAuthenticationHelper(new Accounts(), headerFactory);
            sipStack.start();
            sipProvider = provider;
        }
        return sipProvider;
    }

    /** The AuthInfo of the challenged request's user. */
    private class Accounts implements AccountManager {
        @Override
        public UserCredentials getCredentials(ClientTransaction challenged, String realm) {
            String user = ((SipURI) ((FromHeader) challenged.getRequest().getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
            for (final AuthInfo info : authInfos) {
                if (info.username.equals(user)) {
                    return new UserCredentials() {
                        public String getUserName() { return info.username; }
                        public String getPassword() { return info.password; }
                        public String getSipDomain() { return info.domain; }
                    };
                }
            }
            return null;
        }
    }

    private class Signalling implements SipListener {
        @Override
        public void processRequest(RequestEvent event) {
            Request request = event.getRequest();
            String method = request.getMethod();
            Dialog dialog = event.getDialog();
            Call call = dialog == null ? null : (Call) dialog.getApplicationData();
            try {
                if (Request.ACK.equals(method)) {
                    if (call != null && call.answered && !call.ended) {
                        report(call, Call.State.Connected, "Connected");
                        report(call, Call.State.StreamsRunning, "Streams running");
                    }
                    return;
                }
                ServerTransaction st = event.getServerTransaction();
                if (st == null) {
                    st = sipProvider.getNewServerTransaction(request);
                }
                if (Request.INVITE.equals(method) && call == null) {
                    String user = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
                    String callId = ((javax.sip.header.CallIdHeader) request.getHeader(javax.sip.header.CallIdHeader.NAME)).getCallId();
                    call = new Call(Core.this, Call.Dir.Incoming, user, callId);
                    call.serverTransaction = st;
                    call.dialog = st.getDialog();
                    call.dialog.setApplicationData(call);
                    st.sendResponse(response(request, Response.RINGING));
                    report(call, Call.State.IncomingReceived, "Incoming call from " + user);
                    return;
                }
                if (call != null && !call.ended && (Request.BYE.equals(method) || Request.CANCEL.equals(method))) {
                    // Ended before the answers go out, which fail once the peer has closed the connection
                    end(call, Call.State.End, "Call ended by the peer");
                    st.sendResponse(response(request, Response.OK));
                    if (Request.CANCEL.equals(method)) {
                        call.serverTransaction.sendResponse(response(call.serverTransaction.getRequest(), Response.REQUEST_TERMINATED));
                    }
                    return;
                }
                // Any other request, including an incoming INFO carrying DTMF, gets a bare 200 and
                // no listener hears of it, unlike Linphone, which reports received DTMF to its
                // listeners.
                st.sendResponse(response(request, Response.OK));
            } catch (Exception e) {
                Log.w(TAG, method + " not handled: " + e);
            }
        }

        @Override
        public void processResponse(ResponseEvent event) {
            Response response = event.getResponse();
            ClientTransaction ct = event.getClientTransaction();
            if (ct == null) {
                return;
            }
            int status = response.getStatusCode();
            Request request = ct.getRequest();
            try {
                if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED)
                        && request.getHeader(AuthorizationHeader.NAME) == null
                        && request.getHeader(ProxyAuthorizationHeader.NAME) == null) {
                    ClientTransaction retry = authenticationHelper.handleChallenge(response, ct, sipProvider, 5);
                    retry.setApplicationData(ct.getApplicationData());
                    if (ct.getApplicationData() instanceof ProxyConfig) {
                        ((ProxyConfig) ct.getApplicationData()).cseq = ((CSeqHeader) retry.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber();
                    } else {
                        Call call = (Call) ct.getDialog().getApplicationData();
                        call.clientTransaction = retry;
                        call.dialog = retry.getDialog();
                        call.dialog.setApplicationData(call);
                    }
                    retry.sendRequest();
                    return;
                }
                if (ct.getApplicationData() instanceof ProxyConfig) {
                    ProxyConfig cfg = (ProxyConfig) ct.getApplicationData();
                    int expires = ((ExpiresHeader) request.getHeader(ExpiresHeader.NAME)).getExpires();
                    if (status >= 200) {
                        report(cfg, expires == 0 ? RegistrationState.Cleared
                                : status < 300 ? RegistrationState.Ok : RegistrationState.Failed, response.getReasonPhrase());
                    }
                    return;
                }
                Call call = ct.getDialog() == null ? null : (Call) ct.getDialog().getApplicationData();
                if (call == null || !Request.INVITE.equals(request.getMethod())) {
                    return;
                }
                if (status == Response.RINGING) {
                    report(call, Call.State.OutgoingRinging, "Remote ringing");
                } else if (status >= 200 && status < 300) {
                    Dialog dialog = event.getDialog();
                    dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
                    call.dialog = dialog;
                    call.answered = true;
                    if (call.ended) {
                        dialog.sendRequest(sipProvider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
                    } else {
                        report(call, Call.State.Connected, "Connected");
                        report(call, Call.State.StreamsRunning, "Streams running");
                    }
                } else if (status >= 300 && !call.ended) {
                    end(call, Call.State.Error, response.getReasonPhrase());
                }
            } catch (Exception e) {
                Log.w(TAG, "Response " + status + " not handled: " + e);
            }
        }

        @Override
        public void processTimeout(TimeoutEvent event) {
            ClientTransaction ct = event.getClientTransaction();
            if (ct == null) {
                return;
            }
            if (ct.getApplicationData() instanceof ProxyConfig) {
                report((ProxyConfig) ct.getApplicationData(), RegistrationState.Failed, "Timeout");
            } else if (ct.getDialog() != null && ct.getDialog().getApplicationData() instanceof Call) {
                Call call = (Call) ct.getDialog().getApplicationData();
                if (!call.ended && Request.INVITE.equals(ct.getRequest().getMethod())) {
                    end(call, Call.State.Error, "Timeout");
                }
            }
        }

        @Override
        public void processIOException(IOExceptionEvent event) {
            Log.w(TAG, "Connection to " + event.getHost() + ":" + event.getPort() + " failed");
        }

        @Override
        public void processTransactionTerminated(TransactionTerminatedEvent event) {
        }

        @Override
        public void processDialogTerminated(DialogTerminatedEvent event) {
        }
    }
}

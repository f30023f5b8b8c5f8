package com.landero.videodoorbellandroid;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the stand-ins of stubs/ beside the app: the door server (a fresh one for each call of
 * startDoorServer) and the SIP peer (sipp with a scenario of stubs/sip).
 */
public final class Stubs {
    public static final Properties DATA = new Properties();
    private static Process doorServer;
    private static final List<String> doorServerLines = new ArrayList<>();

    static {
        try {
            DATA.load(Files.newInputStream(new File("stubs/door-server/door-server.properties").toPath()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(Stubs::stopDoorServer));
    }

    private Stubs() {
    }

    public static synchronized void startDoorServer() throws Exception {
        stopDoorServer();
        doorServerLines.clear();
        doorServer = new ProcessBuilder("java", "stubs/door-server/DoorServer.java").redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(doorServer.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("Door server ready")) {
            System.out.println("door server: " + line);
        }
        if (line == null) {
            throw new IllegalStateException("The door server did not start");
        }
        Thread reader = new Thread(() -> {
            try {
                String l;
                while ((l = out.readLine()) != null) {
                    System.out.println("door server: " + l);
                    synchronized (doorServerLines) {
                        doorServerLines.add(l);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public static synchronized void stopDoorServer() {
        if (doorServer != null) {
            doorServer.destroy();
            try {
                doorServer.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            doorServer = null;
        }
    }

    /** The door's serial number and hardware id entered in the app's settings, as a user would. */
    public static void enterDoor(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_snr", DATA.getProperty("snr"))
                .putString("pref_hwid", DATA.getProperty("hw")).commit();
    }

    /** What the door server printed since it started, a line a request. */
    public static List<String> doorServerLog() {
        synchronized (doorServerLines) {
            return new ArrayList<>(doorServerLines);
        }
    }

    /** The SIP peer: sipp playing a scenario of stubs/sip on the configuration's SIP port. */
    public static final class SipPeer {
        private final Process process;
        private final File messages;

        public SipPeer(String scenario, int calls, String... keys) throws IOException {
            messages = File.createTempFile("sipp-", ".log");
            List<String> command = new ArrayList<>(Arrays.asList("sipp", "-sf", "stubs/sip/" + scenario, "-t", "t1",
                    "-i", "127.0.0.1", "-p", DATA.getProperty("sip.port"), "-m", String.valueOf(calls), "-nostdin", "-d", "1000",
                    "-trace_msg", "-message_file", messages.getPath()));
            // sipp takes a key's first value: the caller's keys come before the account's
            command.addAll(Arrays.asList(keys));
            command.addAll(Arrays.asList("-key", "user", DATA.getProperty("sip.user"), "-key", "password", DATA.getProperty("sip.password")));
            process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(messages.getPath() + ".out")).start();
        }

        /** Every message that passed, as sipp logged it. */
        public String messages() {
            try {
                return new String(Files.readAllBytes(messages.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /** The DTMF digits that came in INFO requests, in order. */
        public String digits() {
            StringBuilder digits = new StringBuilder();
            Matcher m = Pattern.compile("Signal=(.)").matcher(messages());
            while (m.find()) {
                digits.append(m.group(1));
            }
            return digits.toString();
        }

        public boolean finished() {
            return !process.isAlive();
        }

        /** sipp's exit code: 0 when its scenario passed. */
        public int exitCode() {
            return process.exitValue();
        }

        public void stop() {
            process.destroy();
        }
    }
}

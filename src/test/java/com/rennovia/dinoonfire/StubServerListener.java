/*
 * Keeps at most one server process in the static field. start launches it with this JVM's own java
 * binary and a classpath of target/classes plus the Gson jar, then polls the loopback ports. stop
 * destroys the process and clears the field, so start can run again.
 */
package com.rennovia.dinoonfire;

import com.google.gson.Gson;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.net.Socket;

/**
 * Starts the backend stand-in server (stubs/server) as its own JVM once for a test run, and stops
 * it when the run ends. Registered with surefire as a listener; the start command calls it too.
 */
public class StubServerListener extends RunListener {
    private static Process server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    @Override
    public void testRunFinished(Result result) {
        stop();
    }

    public static synchronized void start() throws Exception {
        // Later calls, from surefire or the start command, do nothing while the field holds a
        // process.
        if (server != null) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String cp = "target/classes" + File.pathSeparator
                + new File(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        server = new ProcessBuilder(java, "--add-opens", "jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED",
                "-cp", cp, "stubserver.BackendServer", "target/stub-server.p12", "changeit")
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        // The hook stops the server even when the JVM exits without reaching testRunFinished.
        Runtime.getRuntime().addShutdownHook(new Thread(StubServerListener::stop));
        // Up to 100 tries, 100 ms apart, so about ten seconds, until ports 443 and 80 both accept;
        // each try closes its sockets right away.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 443); Socket t = new Socket("127.0.0.1", 80)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in server did not start, see target/stub-server.log");
    }

    public static synchronized void stop() {
        if (server != null) {
            server.destroy();
            server = null;
        }
    }
}

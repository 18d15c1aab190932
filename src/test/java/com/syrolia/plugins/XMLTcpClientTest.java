/*
 * Drives the xmlRequest action of XMLTcpClient against one-shot servers on the loopback address,
 * plain or TLS, and checks the result each call sends back. Results reach the results queue
 * through the stub callback, while requests keeps what each server read, so a test can check both
 * sides. The argument array holds the secure flag, host, port, the string reply, timeout in
 * milliseconds, request body and naiveSSL flag.
 */
package com.syrolia.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLTcpClientTest {

    private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    private final CallbackContext callbackContext = new CallbackContext("1", null) {
        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    };

    private static ServerSocket listen(ServerSocketFactory factory) throws Exception {
        return factory.createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    // one-shot server: reads the request, writes each part apart, then closes
    private int serve(ServerSocketFactory factory, String... parts) throws Exception {
        ServerSocket server = listen(factory);
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                // Reads exactly the UTF-8 byte length of the request, 11 bytes since ê takes two,
                // not its 10 characters.
                byte[] request = new byte["<requête/>".getBytes("UTF-8").length];
                new DataInputStream(socket.getInputStream()).readFully(request);
                requests.add(new String(request, "UTF-8"));
                for (String part : parts) {
                    socket.getOutputStream().write(part.getBytes());
                    // The pause between parts makes the reply likely to reach the client over
                    // separate reads, so it must join them.
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // a refused handshake ends it too
            }
        }).start();
        return server.getLocalPort();
    }

    private PluginResult request(boolean secure, int port, int timeout, boolean naiveSSL) throws Exception {
        new XMLTcpClient().execute("xmlRequest",
            "[" + secure + ",\"127.0.0.1\"," + port + ",\"reply\"," + timeout + ",\"<requête/>\"," + naiveSSL + "]", callbackContext);
        // Returns null if no result comes within 20 seconds, which then fails the caller on
        // dereference.
        return results.poll(20, TimeUnit.SECONDS);
    }

    private static void assertReply(PluginResult result) {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("<reply>ok</reply>", result.getStrMessage());
    }

    private static String errorType(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage()).getString("type");
    }

    @Test
    public void plainRequestAnswersTheWholeReply() throws Exception {
        assertReply(request(false, serve(ServerSocketFactory.getDefault(), "<reply>", "ok</reply>"), 5000, false));
        assertEquals("<requête/>", requests.poll());
    }

    @Test
    public void certificateForAnotherHostPassesOnlyWithNaiveSSL() throws Exception {
        assertReply(request(true, serve(SSLServerSocketFactory.getDefault(), "<reply>ok</reply>"), 5000, true));
        // Without naiveSSL the same kind of server is refused, reported as an error of type OTHER.
        assertEquals("OTHER", errorType(request(true, serve(SSLServerSocketFactory.getDefault(), "<reply>ok</reply>"), 5000, false)));
    }

    @Test
    public void silentServerTimesOut() throws Exception {
        try (ServerSocket silent = listen(ServerSocketFactory.getDefault())) {
            assertEquals("TIMEOUT", errorType(request(false, silent.getLocalPort(), 300, false)));
            // The pending connection is accepted only after the 300 ms timeout, so the server
            // never answered it; the 1 s socket timeout keeps the check from hanging.
            Socket client = silent.accept();
            client.setSoTimeout(1000);
            // skip counts what the client sent: the 11 bytes of the request and no more.
            assertEquals(11, client.getInputStream().skip(99));
        }
    }

    @Test
    public void replyCutBeforeTerminatorIsAnError() throws Exception {
        PluginResult result = request(false, serve(ServerSocketFactory.getDefault(), "<reply>cut"), 5000, false);
        assertEquals("{\"type\":\"OTHER\",\"message\":\"DOES.NOT.CONTAIN.TERMINATOR\"}", result.getMessage());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        assertFalse(new XMLTcpClient().execute("other", "[]", callbackContext));
    }
}

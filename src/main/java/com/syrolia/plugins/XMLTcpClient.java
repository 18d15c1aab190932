/*
 * Exposes a Cordova action that sends one XML request over a raw TCP or TLS socket and returns the
 * reply text. execute routes "xmlRequest" to xmlRequest, which unpacks seven positional arguments
 * and runs xmlApiRequest on a background AsyncTask. xmlApiRequest picks the TLS or plain path.
 * Both paths connect with the timeout, write the request as UTF-8, and use readUntil to read until
 * the closing tag of the given root element appears. The callback receives either the reply text
 * or an error object whose type is TIMEOUT or OTHER.
 */
package com.syrolia.plugins;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XMLTcpClient extends CordovaPlugin {

    /**
     * Returns false for any action other than xmlRequest, which tells Cordova the action is not
     * handled; the request itself completes later through the callback.
     */
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        if (action.equals("xmlRequest")) {
            this.xmlRequest(data, callbackContext);

            return true;
        }

        return false;
    }

    public void xmlRequest(JSONArray data, final CallbackContext callbackContext) throws JSONException {

        final boolean isSecureConnection = data.getBoolean(0);
        final String host = data.getString(1);
        // The int is narrowed to 16 bits, so 65535 becomes -1 here; the socket methods mask it
        // back to 65535.
        final short port = (short)data.getInt(2);
        final String root = data.getString(3);
        // Milliseconds, used as both the connect timeout and the read timeout; per the Java socket
        // API, 0 means wait without limit.
        final int timeout = data.getInt(4);
        final String request = data.getString(5);
        final boolean naiveSSL = data.getBoolean(6);

        // Parsing above runs on the calling thread, so a missing or wrong-typed argument throws
        // JSONException before any connection is attempted.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... a) {
                try {
                    callbackContext.success(xmlApiRequest(host, port, root, request, timeout, isSecureConnection, naiveSSL));
                }   
                 catch (SocketTimeoutException e) {
                    // Both connect timeouts and read timeouts set by setSoTimeout surface as
                    // SocketTimeoutException, so both are reported as TIMEOUT.
                    callbackContext.error(createErrorResponse("TIMEOUT",e.getMessage()));
                }
                catch (Exception e) {
                    callbackContext.error(createErrorResponse("OTHER",e.getMessage()));
                }

                return null;
            }
        }.execute();
    }

    public static JSONObject createErrorResponse(String type, String message) {
        JSONObject response;

        try{
            response = new JSONObject();
            response.put("type", type);
            response.put("message", message);
        }
        catch (JSONException e) {
            // In this case the callback receives null instead of an error object.
            response = null;
        }

        return response;
    }

    /**
     * Accumulates chunks of up to 1024 chars until the text contains terminator. The result may
     * extend past the terminator if more text arrived in the same chunk. Example: root "reply"
     * gives "</reply>"; reading "<reply>ok" and then "</reply>" stops after the second chunk.
     */
    public static String readUntil(String terminator, BufferedReader from) throws Exception {
        String str_buf = "";
        final int BUFF_SIZE = 1024;

        char[] buf = new char[BUFF_SIZE];
        do {
            Arrays.fill(buf, (char)0); // zero out buf
            int chars_read = from.read(buf, 0, BUFF_SIZE);

            // End of stream before the terminator leaves the loop and falls through to the
            // exception below, while a read timeout throws out of read itself.
            if (chars_read == -1)
                break;
            else
            if (chars_read > 0)
                str_buf += new String(buf, 0, chars_read);
        } while ( ! str_buf.contains(terminator)); // read until `str_buf` contains `terminator`

        if ( ! str_buf.contains(terminator))
            throw new Exception("DOES.NOT.CONTAIN.TERMINATOR");

        return str_buf;
    }

    public static SSLSocketFactory GetSSLFactory(boolean ignoreSelfSigned) throws Exception {

        SSLSocketFactory factory;

        // Without the flag, the platform default factory and trust store are used; otherwise a new
        // TLS context is built with no client keys.
        if ( ! ignoreSelfSigned)
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        else {
            // same as default but will accept self signed certificates
            TrustManager[] tm = { (new NaiveTrustManager()) };
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(new KeyManager[0], tm, new SecureRandom());

            factory = ctx.getSocketFactory();
        }

        return factory;
    }

    public static String secureXmlApiRequest(String host, short port, String root, String request, int timeout, boolean naiveSSL) throws Exception {

        SSLSocketFactory factory = GetSSLFactory(naiveSSL);
        try (SSLSocket clientSocket = (SSLSocket) factory.createSocket()) {
            SSLParameters params = clientSocket.getSSLParameters();
            // "HTTPS" makes the handshake check the server certificate against host, and null
            // turns that check off. It is set before connect so it takes effect before any
            // handshake I/O.
            params.setEndpointIdentificationAlgorithm(naiveSSL ? null : "HTTPS");
            clientSocket.setSSLParameters(params);

            // the port arrives as a short, so read it back as unsigned
            clientSocket.connect(new InetSocketAddress(host, port & 0xFFFF), timeout);
            clientSocket.setSoTimeout(timeout);

            DataOutputStream outToServer = new DataOutputStream(clientSocket.getOutputStream());
            BufferedReader inFromServer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

            // Written as raw UTF-8 bytes, with no length prefix or delimiter added.
            outToServer.write(request.getBytes("UTF-8"));
            // Try-with-resources closes the socket once the reply is read or an exception escapes.
            return readUntil("</" + root + ">", inFromServer);
        }
    }

    public static String plainXmlApiRequest(String host, short port, String root, String request, int timeout) throws Exception {

        try (Socket clientSocket = new Socket()) {
            // the port arrives as a short, so read it back as unsigned
            clientSocket.connect(new InetSocketAddress(host, port & 0xFFFF), timeout);
            clientSocket.setSoTimeout(timeout);

            DataOutputStream outToServer = new DataOutputStream(clientSocket.getOutputStream());
            BufferedReader inFromServer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

            outToServer.write(request.getBytes("UTF-8"));
            return readUntil("</" + root + ">", inFromServer);
        }
    }

    public static String xmlApiRequest(String host, short port, String root, String request, int timeout, boolean isSecureConnection, boolean naiveSSL) throws Exception {

        // naiveSSL has no effect on the plain path.
        return ( isSecureConnection ? secureXmlApiRequest(host, port, root, request, timeout, naiveSSL) : plainXmlApiRequest(host, port, root, request, timeout) ); 
    }
}

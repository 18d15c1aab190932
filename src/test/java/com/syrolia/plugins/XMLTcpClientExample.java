/*
 * Feeds one xmlRequest call to XMLTcpClient, with its JSON argument array taken from the args
 * system property, and prints the status name and message of the first result sent back.
 */
package com.syrolia.plugins;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// stands in for the Cordova host: hands one call to the plugin
@RunWith(RobolectricTestRunner.class)
public class XMLTcpClientExample {

    @Test
    public void call() throws Exception {
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        CallbackContext callbackContext = new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        new XMLTcpClient().execute("xmlRequest", System.getProperty("args"), callbackContext);
        // Blocks with no time limit until the plugin reports, so a call that never answers hangs
        // the run.
        PluginResult result = results.take();
        String text = result.getStrMessage();
        System.out.println(PluginResult.StatusMessages[result.getStatus()] + " " + (text != null ? text : result.getMessage()));
    }
}

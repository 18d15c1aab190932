package com.syrolia.plugins;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// trusts every certificate, self signed ones included: used only when naiveSSL is asked for
public class NaiveTrustManager implements X509TrustManager {

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}

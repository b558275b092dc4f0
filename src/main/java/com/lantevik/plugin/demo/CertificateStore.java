/*
 * Loads one CA certificate from the app's assets into an in-memory KeyStore held by the enum's
 * single instance, and reports success as a boolean.
 */
package com.lantevik.plugin.demo;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public enum  CertificateStore {
    INSTANCE;
    private KeyStore keyStore;

    public boolean loadCertificate(Context context) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(context.getAssets().open("ca.crt.der"));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store, and entries can't be added before
            // this call.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            this.keyStore = keyStore;
            return true;
        } catch (Exception e) {
            // Only the field is in scope here, so a store from an earlier successful call is
            // dropped.
            keyStore = null;
            return false;
        }
    }
}

package com.tencent.tcgsdk.internal.util;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StringUtil {

    private static final String HMAC_SHA256 = "HmacSHA256";

    private StringUtil() {
    }

    /**
     * Signs a metric report: HMAC-SHA256 of the exact bytes posted under the key (as UTF-8), in
     * lower-case hex.
     */
    @NonNull
    public static String metricSig(byte[] body, String key) {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA256));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Every Java platform has HmacSHA256.
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Builds an Apache HttpClient SSLSocketFactory whose trust store is a keystore bundled as a raw
 * Android resource, loaded with a fixed password by the static getSocketFactory.
 */
package com.torritro.foundation.http;

import android.content.Context;

import com.torritro.f.R;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 自定义的SSLSocketFactory，和HTTPS访问有关
 * 使用放置在raw中的本地ks文件作为信任证书库。
 */
public class SSLCustomSocketFactory extends SSLSocketFactory {
    private static final String KEY_PASS = "KEYSTORE_PASSWORD";

    public SSLCustomSocketFactory(KeyStore truststore)
            throws Throwable {
        super(truststore);
    }

    /**
     * Any failure while opening, loading or wrapping the keystore is printed and turned into a
     * null return, so callers must check for null.
     */
    public static SSLSocketFactory getSocketFactory(Context ctx) {
        try {
            InputStream ins = ctx.getResources().openRawResource(R.raw.keystore);// 放到raw中
            KeyStore trusstore = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                trusstore.load(ins, KEY_PASS.toCharArray());
            } finally {
                ins.close();
            }
            return new SSLCustomSocketFactory(trusstore);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

}

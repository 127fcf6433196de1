/*
 * Checks for a usable network and, when there is none, warns the user with a short toast. It also
 * provides two TLS helpers that hand every certificate check and host name check to the platform
 * defaults. CheckNetWork needs the Context given to the constructor. The two nested classes are
 * static and keep no state of their own, so they can be used without a FunTools instance.
 */
package com.telmetor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class FunTools {
    /**
     * Used both to reach the connectivity service and to show the toast; the callers in this
     * document pass their activity.
     */
    Context mContext;

    public FunTools(Context context) {
        this.mContext=context;
    }

    /**
     * Returns true only when an active network exists, reports itself connected and is also
     * available. Each false result shows one toast: in Chinese when the default locale's language
     * code is "zh", and in English for any other code, such as "en" or "fr".
     */
    public  boolean CheckNetWork(){
        //判断系统语言 英文en  繁体中文zh
        String sts="";
        String deviceLanguage = Locale.getDefault().getLanguage();
        Log.d("TelmeTor",deviceLanguage);
        boolean Network_sts = false;
        ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conn.getActiveNetworkInfo();
        // A null here means there is no active network at all; short-circuiting on it keeps
        // isConnected from being called on a null reference.
        if( (network == null || !network.isConnected()) ) {
            if(deviceLanguage.equals("zh")){
                sts="目前手機未連結網路!";
            }else{
                sts="Network is unavailable!";
            }
            Toast.makeText(mContext,sts, Toast.LENGTH_SHORT).show();

        }else {
            // Reached only for a connected network, which can still report itself unavailable;
            // that case gets the same toast as having no network.
            if(!network.isAvailable()) {
                if(deviceLanguage.equals("zh")){
                    sts="目前手機未連結網路!";
                }else{
                    sts="Network is unavailable!";
                }
                Toast.makeText(mContext,sts, Toast.LENGTH_SHORT).show();
            }else {

                Network_sts = true;
            }
        }
        return Network_sts;
    }

    //連接https 使用系統預設憑證檢查
    public static class MyTrustManager implements X509TrustManager {
        /**
         * Looked up again on every call: a factory initialised with a null KeyStore uses the
         * platform's default trust store, and the first X509 manager it yields is returned. Lookup
         * failures are rethrown as CertificateException, so callers of the check methods see a
         * single exception type.
         */
        private X509TrustManager defaultTrustManager() throws CertificateException {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No X509TrustManager available");
        }
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager().checkClientTrusted(chain, authType);
        }
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager().checkServerTrusted(chain, authType);
        }
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                // This method cannot throw a checked exception, so a failed lookup yields an empty
                // issuer list instead.
                return defaultTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }
    }

    public static class MyHostnameVerifier implements HostnameVerifier {
        /**
         * Captured once when the class loads, so a default verifier installed later through
         * HttpsURLConnection does not change what this one uses.
         */
        private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Use the platform's default host name verification
            return DEFAULT_VERIFIER.verify(hostname, session);
        }
    }

}

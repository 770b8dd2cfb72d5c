/*
 * Builds the Retrofit client for the Ranger REST API. getClient combines the base URL, an OkHttp
 * builder from getUnsafeOkHttpClient and a Gson converter for the JSON bodies.
 * getUnsafeOkHttpClient sets up a TLSv1.2 socket factory backed by the platform's default trust
 * managers and adds a logging interceptor.
 */
package com.intel.unite.unite4.EnterpriseServer;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RangerApiService
{
    /**
     * Returns null when building fails, so callers must check for null. Failure covers any
     * exception from the TLS setup, and Retrofit rejecting a base URL that does not end in "/",
     * which relative paths such as "hubs" need.
     */
    static Retrofit getClient(String baseUrl)
    {
        Retrofit rangerApi = null;
        try {
            rangerApi = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(getUnsafeOkHttpClient().build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        } catch (Exception ex){
            return null;
        }
        return rangerApi;
    }

    private static OkHttpClient.Builder getUnsafeOkHttpClient() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException
    {
        // Use the platform's default trust manager so server certificates are validated
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory use the system's default certificate store.
        trustManagerFactory.init((KeyStore) null);
        final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        // SSLContext.getInstance throws NoSuchAlgorithmException if the platform lacks TLSv1.2;
        // getClient turns that into null.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, trustManagers, new SecureRandom());

        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        // Basic level keeps tokens and credentials out of the log
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(logging);
        // OkHttp wants the X509TrustManager alongside the socket factory, so the first default
        // trust manager is passed. If it is not an X509TrustManager, the cast throws and getClient
        // returns null.
        builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0]);

        return builder;
    }
}

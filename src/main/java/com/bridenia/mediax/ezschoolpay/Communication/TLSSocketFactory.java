/*
 * Builds one platform-default TLS context when constructed and keeps only its socket factory as
 * state. Every createSocket overload hands its call to that inner factory and passes the new
 * socket through enableTLSOnSocket before returning it. The cipher-suite queries go straight
 * through unchanged. The wrapper can therefore stand wherever an SSLSocketFactory is expected, and
 * its sockets differ from the inner factory's only in their enabled protocol list.
 */
package com.bridenia.mediax.ezschoolpay.Communication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the platform's TLS socket factory and makes sure TLS 1.2 is enabled on every socket it
 * creates (older platforms support it without enabling it by default). Protocols that are already
 * enabled stay enabled.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    private static final String TLS_1_2 = "TLSv1.2";

    private final SSLSocketFactory internalSSLSocketFactory;

    /**
     * Null managers give the platform's default key managers, trust managers and random source.
     */
    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // If the platform has no "TLS" context, getInstance throws NoSuchAlgorithmException. A
        // failing init throws KeyManagementException. Both go to the caller, so no half-built
        // factory is ever returned.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        internalSSLSocketFactory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return internalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return internalSSLSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Adds TLS 1.2 to the socket's enabled protocols when the platform supports it.
     */
    private Socket enableTLSOnSocket(Socket socket) {
        // Anything that is not an SSLSocket is returned as it came.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // A platform without TLS 1.2 is left as it is, because setEnabledProtocols rejects a
            // protocol the socket does not support.
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            if (supported.contains(TLS_1_2)) {
                // The LinkedHashSet keeps the socket's existing order and appends TLS 1.2 last.
                // For example, enabled [TLSv1, TLSv1.1] becomes [TLSv1, TLSv1.1, TLSv1.2].
                Set<String> enabled = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
                // The protocol list is only rewritten when TLS 1.2 is missing.
                if (!enabled.contains(TLS_1_2)) {
                    enabled.add(TLS_1_2);
                    sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
                }
            }
        }
        // The same socket object comes back, changed in place.
        return socket;
    }
}

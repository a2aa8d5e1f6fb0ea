/*
 * Wraps an app's HttpsURLConnection in the same way HttpUrlConnectionInterceptor wraps
 * HttpURLConnection. The request runs on the wrapped connection, and a
 * UrlConnectionNetworkLogRecorder built from it records timing, headers, sizes and any failure as
 * one log. connect, getInputStream, getOutputStream and getResponseCode go through the recorder,
 * and response-metadata getters mark the start first. Settings, request properties and TLS details
 * are read from or written to the wrapped connection directly.
 */
package com.instabug.apm.networkinterception;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * An {@link HttpsURLConnection} that makes its request through the wrapped connection (every call is
 * passed on to it) and records the request as a network log.
 */
public class HttpsUrlConnectionInterceptor extends HttpsURLConnection {

    /**
     * TLS state lives here. The socket factory and hostname verifier inherited from
     * HttpsURLConnection stay at their defaults, since the overrides below pass the app's TLS
     * settings to this connection.
     */
    @NonNull
    private final HttpsURLConnection connection;
    @NonNull
    private final UrlConnectionNetworkLogRecorder recorder;

    public HttpsUrlConnectionInterceptor(@NonNull HttpsURLConnection connection) {
        super(connection.getURL());
        this.connection = connection;
        this.recorder = new UrlConnectionNetworkLogRecorder(connection);
    }

    @Override
    public void connect() throws IOException {
        // Marks the start (time, trace header, request headers) before connecting. An IOException
        // is kept as the log's error and rethrown.
        recorder.connect();
    }

    @Override
    public void disconnect() {
        // Stores the log if a request started and nothing stored it yet, reading the method and,
        // if needed, the content length before the connection is closed.
        recorder.onDisconnect();
        connection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Opens the response and records status, content type and headers. If it throws but a
        // status above 0 exists (e.g. 500), the log is stored as that response; otherwise it is
        // stored with the exception.
        return recorder.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        // Does not mark the start; the stream is wrapped only to count bytes. Reading the error
        // body to its end can store the log, but once the log is stored the count is ignored.
        return recorder.wrapResponseStream(connection.getErrorStream());
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // The returned stream counts each byte written. The total becomes the request body size
        // when the log is stored, so bytes written after that are not in the log.
        return recorder.getOutputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        // Starts the record if needed, then records the status and response headers. An
        // IOException is stored as the failure and rethrown.
        return recorder.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        // Marks the start only. A request read through this and the header getters gets its status
        // from a later getResponseCode or getInputStream.
        recorder.onRequestStarting();
        return connection.getResponseMessage();
    }

    @Override
    public void setAuthenticator(Authenticator auth) {
        connection.setAuthenticator(auth);
    }

    /**
     * For n = 0 HttpURLConnection gives the status line with a null key, and the recorder's header
     * JSON skips that null key.
     */
    @Override
    public String getHeaderFieldKey(int n) {
        recorder.onRequestStarting();
        return connection.getHeaderFieldKey(n);
    }

    @Override
    public String getHeaderField(int n) {
        recorder.onRequestStarting();
        return connection.getHeaderField(n);
    }

    @Override
    public String getHeaderField(String name) {
        recorder.onRequestStarting();
        return connection.getHeaderField(name);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        recorder.onRequestStarting();
        return connection.getHeaderFields();
    }

    @Override
    public int getHeaderFieldInt(String name, int defaultValue) {
        recorder.onRequestStarting();
        return connection.getHeaderFieldInt(name, defaultValue);
    }

    @Override
    public long getHeaderFieldLong(String name, long defaultValue) {
        recorder.onRequestStarting();
        return connection.getHeaderFieldLong(name, defaultValue);
    }

    @Override
    public long getHeaderFieldDate(String name, long defaultValue) {
        recorder.onRequestStarting();
        return connection.getHeaderFieldDate(name, defaultValue);
    }

    @Override
    public int getContentLength() {
        recorder.onRequestStarting();
        return connection.getContentLength();
    }

    /**
     * When the response body is not read to its end, the recorder logs this value as the body
     * size, clamped at 0, so a missing length (-1) logs 0.
     */
    @Override
    public long getContentLengthLong() {
        recorder.onRequestStarting();
        return connection.getContentLengthLong();
    }

    @Override
    public String getContentType() {
        recorder.onRequestStarting();
        return connection.getContentType();
    }

    @Override
    public String getContentEncoding() {
        recorder.onRequestStarting();
        return connection.getContentEncoding();
    }

    @Override
    public long getExpiration() {
        recorder.onRequestStarting();
        return connection.getExpiration();
    }

    @Override
    public long getDate() {
        recorder.onRequestStarting();
        return connection.getDate();
    }

    @Override
    public long getLastModified() {
        recorder.onRequestStarting();
        return connection.getLastModified();
    }

    @Override
    public Object getContent() throws IOException {
        recorder.onRequestStarting();
        return connection.getContent();
    }

    @Override
    public Object getContent(Class<?>[] classes) throws IOException {
        recorder.onRequestStarting();
        return connection.getContent(classes);
    }

    @Override
    public Permission getPermission() throws IOException {
        return connection.getPermission();
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        connection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return connection.getInstanceFollowRedirects();
    }

    /**
     * The logged method is read from the wrapped connection when the log is stored, so the value
     * set here is the one recorded.
     */
    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return connection.getReadTimeout();
    }

    @Override
    public URL getURL() {
        return connection.getURL();
    }

    @Override
    public String toString() {
        return connection.toString();
    }

    @Override
    public void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return connection.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return connection.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        connection.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return connection.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return connection.getUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        connection.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return connection.getIfModifiedSince();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return connection.getDefaultUseCaches();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultUseCaches) {
        connection.setDefaultUseCaches(defaultUseCaches);
    }

    /**
     * Only headers set before the request starts reach the log, since the recorder copies them
     * once, on the first call that starts it.
     */
    @Override
    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        connection.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return connection.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    /**
     * The cipher suite, certificate and principal getters below skip the recorder and do not start
     * the record. On the wrapped connection they throw IllegalStateException until it has
     * connected.
     */
    @Override
    public String getCipherSuite() {
        return connection.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return connection.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return connection.getServerCertificates();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return connection.getPeerPrincipal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return connection.getLocalPrincipal();
    }

    /**
     * The wrapped connection does the handshake, so the verifier has to be set there; the
     * interceptor's inherited verifier is not used.
     */
    @Override
    public void setHostnameVerifier(HostnameVerifier verifier) {
        connection.setHostnameVerifier(verifier);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return connection.getHostnameVerifier();
    }

    /**
     * As with the verifier, the factory is set on the connection that opens the socket.
     */
    @Override
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        connection.setSSLSocketFactory(factory);
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return connection.getSSLSocketFactory();
    }

    @Override
    public Optional<SSLSession> getSSLSession() {
        return connection.getSSLSession();
    }
}

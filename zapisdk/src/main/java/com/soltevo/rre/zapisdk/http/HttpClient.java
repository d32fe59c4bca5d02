/*
 * Wraps one TCP or TLS socket that is connected in the constructor and closed by close. doRequest
 * writes a single HttpRequest to it and reads one HttpResponse back, updating the use count and
 * last-use time that getUseCount and isTimedOut expose. isCompatible tells whether the client
 * already reaches a given endpoint. The TLS socket factory is shared by all instances and built
 * once, on first TLS use.
 */
package com.soltevo.rre.zapisdk.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class HttpClient {

    /**
     * A client counts as timed out once more than 30,000 ms have passed since its last request or
     * its creation.
     */
    private static final long SESSION_TIMEOUT = 30*1000;

    private static final Object lock = new Object();
    private static final SocketFactory plainFactory = SocketFactory.getDefault();
    private static SocketFactory sslFactory = null;

    /**
     * Returns null when no context can be made; the constructor turns that into an IOException.
     */
    private static SocketFactory makeSSLFactory() {
	try {
	    SSLContext ctx = SSLContext.getInstance("SSL");
	    ctx.init(null, null, new SecureRandom());
	    return ctx.getSocketFactory();
	}
	catch (NoSuchAlgorithmException e) {
	    return null;
	}
	catch (KeyManagementException e) {
	    return null;
	}
    }

    private final boolean ssl;
    private final InetSocketAddress address;
    private final Socket socket;
    private final OutputStream out;
    private final InputStream in;
    private int useCount;
    private long lastTimeUsed;

    public HttpClient(boolean ssl, String host, int port) throws IOException {
	this(ssl, host, port, false);
    }

    public HttpClient(boolean ssl, String host, int port, boolean reservedPort) throws IOException {
	this(ssl, new InetSocketAddress(host, port), reservedPort, 0);
    }

    public HttpClient(boolean ssl, InetSocketAddress address) throws IOException {
	this(ssl, address, false, 0);
    }

    public HttpClient(boolean ssl, InetSocketAddress address, boolean reservedPort, int connectTimeout) throws IOException {
	this(ssl, address, reservedPort, connectTimeout, 0);
    }

    public HttpClient(boolean ssl, InetSocketAddress address, boolean reservedPort, int connectTimeout, int readTimeout) throws IOException {
	this.ssl = ssl;
	this.address = address;
	if (ssl) {
	    // The lock makes concurrent first TLS clients build the shared factory only once; a failed
	    // build leaves it null, so the next TLS client tries again.
	    synchronized (lock) {
		if (null == sslFactory) {
		    sslFactory = makeSSLFactory();
		}
	    }
	    if (null == sslFactory) {
		throw new IOException("Can't create SSL socket");
	    }
	    socket = sslFactory.createSocket();
	}
	else {
	    socket = plainFactory.createSocket();
	}

	// Tries local ports from 1023 down to 1 and takes the first that binds; if all of them fail,
	// the socket is closed before the IOException is thrown.
	if (reservedPort) {
	    // Try to bind the socket to a reserved port (1-1023)
	    int port = 1023;
	    while (true) {
		try {
		    socket.bind(new InetSocketAddress(port));
		    break;
		}
		catch (IOException e) {
		    if (0 == --port) {
			// Failed
			socket.close();
			throw new IOException("Failed to bind to a reserved port");
		    }
		}
	    }
	}

	// TLSv1 is removed from whatever the platform enables, and endpoint identification makes the
	// handshake reject a certificate that does not match the host.
	if (socket instanceof SSLSocket) {
	    // Disable TLSv1
	    SSLSocket sslsock = (SSLSocket)socket;
	    String[] protocols = sslsock.getEnabledProtocols();
	    ArrayList<String> protocolList = new ArrayList<String>(Arrays.asList(protocols));
	    protocolList.remove("TLSv1");
	    protocols = protocolList.toArray(new String[0]);
	    sslsock.setEnabledProtocols(protocols);
	    // Check that the certificate names the host connected to
	    SSLParameters params = sslsock.getSSLParameters();
	    params.setEndpointIdentificationAlgorithm("HTTPS");
	    sslsock.setSSLParameters(params);
	}

	// A zero connect or read timeout means no limit, per Socket.connect and setSoTimeout.
	socket.connect(address, connectTimeout);
	socket.setSoTimeout(readTimeout);

	out = socket.getOutputStream();
	in = socket.getInputStream();

	useCount = 0;
	lastTimeUsed = System.currentTimeMillis();
    }

    public void close() throws IOException {
	socket.close();
    }

    public boolean isCompatible(boolean ssl, String host, int port) {
	return (this.ssl == ssl) && (address.getHostName().equals(host)) && (address.getPort() == port);
    }

    /**
     * Matching uses InetSocketAddress.equals, which compares host and port together.
     */
    public boolean isCompatible(boolean ssl, InetSocketAddress address, int port) {
	return (this.ssl == ssl) && (this.address.equals(address));
    }

    public boolean isTimedOut() {
	return System.currentTimeMillis() > (lastTimeUsed + SESSION_TIMEOUT);
    }

    public int getUseCount() {
	return useCount;
    }

    /**
     * Port 80 is left out of the Host header; port 443, for example, gives host:443.
     */
    private String getHostHeader() {
	String s = address.getHostName();
	int port = address.getPort();
	if (80 != port) {
	    // Append a port
	    s += ":" + port;
	}
	return s;
    }

    public HttpResponse doRequest(HttpRequest request) throws IOException, HttpException {
	// Set the Host header
	request.setHeader("Host", getHostHeader());

	// Send request
	request.write(out);

	// Read response
	HttpResponse response = HttpResponse.read(in);
	// The counters change only after HttpResponse.read returns, so an exchange that throws is not
	// counted.
	useCount++;
	lastTimeUsed = System.currentTimeMillis();

	return response;
    }

}

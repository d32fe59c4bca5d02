/*
 * Sends one XML API request to a remote server and turns its reply into an element tree. A
 * ZapiServer holds the target address and its settings: port, transport, server type, credentials,
 * vfiler, timeouts and response charset. invoke serializes the request element, then either wraps
 * it in an XML envelope and POSTs it through a fresh HttpClient, or runs it over SSH. Both paths
 * end in xmlToElem, which checks the envelope and the status of its results element. Type and
 * Transport together choose the URI and the default port, and no connection outlives a single
 * invoke call.
 */
package com.soltevo.rre.zapisdk;

import com.soltevo.rre.zapisdk.http.HttpClient;
import com.soltevo.rre.zapisdk.http.HttpException;
import com.soltevo.rre.zapisdk.http.HttpMethod;
import com.soltevo.rre.zapisdk.http.HttpRequest;
import com.soltevo.rre.zapisdk.http.HttpResponse;
import com.soltevo.rre.zapisdk.http.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZapiServer {

    private static final Pattern	IP_ADDR_PATTERN = Pattern.compile("([1-9][0-9]*)\\.([1-9][0-9]*)\\.([1-9][0-9]*)\\.([1-9][0-9]*)");

    /**
     * Requires the whole reply to be an XML declaration, a DOCTYPE and one root element, each in
     * its own capture group, with only whitespace around them.
     */
    private static final Pattern	XML_PATTERN = Pattern.compile("\\s*(<\\?xml[^>]+\\?>)\\s*(<!DOCTYPE[^>]+>)\\s*(<netapp[\\s\\S]+</netapp>)\\s*");

    public enum Type {
	/**
	 * The columns are the servlet path posted to, the default HTTP port, the default HTTPS port,
	 * and whether invokeSsh accepts the type.
	 */
	FILER("/servlets/netapp.servlets.admin.XMLrequest_filer", 80, 443, true),
	NETCACHE("/servlets/netapp.servlets.admin.XMLrequest", 80, 443, false),
	AGENT("/apis/XMLrequest", 4092, 4093, false),
	DFM("/apis/XMLrequest", 8088, 8488, true);

	private final String	uri;
	private final int		defaultHttpPort, defaultHttpsPort;
	private final boolean	supportsSsh;

	private Type(String uri, int defaultHttpPort, int defaultHttpsPort, boolean supportsSsh) {
	    this.uri = uri;
	    this.defaultHttpPort = defaultHttpPort;
	    this.defaultHttpsPort = defaultHttpsPort;
	    this.supportsSsh = supportsSsh;
	}
    };

    /**
     * Each transport maps a Type to its default port; SSH uses 22 for every type, while AGENT over
     * HTTPS, for example, gives 4093.
     */
    public enum Transport {
	HTTP {
	    int getDefaultPort(Type type) {
		return type.defaultHttpPort;
	    }
	},
	HTTPS {
	    int getDefaultPort(Type type) {
		return type.defaultHttpsPort;
	    }
	},
	SSH {
	    int getDefaultPort(Type type) {
		return 22;
	    }
	};

	abstract int getDefaultPort(Type type);
    };

    public enum AuthStyle {
	LOGIN_PASSWORD, HOSTS_EQUIV
    };

    private static InetAddress getAddr(String name) throws UnknownHostException {
	Matcher m = IP_ADDR_PATTERN.matcher(name);
	if (m.matches()) {
	    byte[] addr = new byte[4];
	    for (int i = 0; i < 4; i++) {
		int n = Integer.parseInt(m.group(1+i));
		if ((0 > n) || (255 < n)) {
		    throw new IllegalArgumentException("IP address not valid");
		}
		addr[i] = (byte)n;
	    }
	    // getByAddress keeps the given name as the host name and does no lookup.
	    return InetAddress.getByAddress(name, addr);
	}
	else {
	    return InetAddress.getByName(name);
	}
    }

    /**
     * Sentinel meaning that no port was set, so getPort derives one from the transport and the
     * type.
     */
    private static final int DEFAULT_PORT = -1;

    private static final int DEFAULT_CONNECT_TIMEOUT = 30000;
    private static final int DEFAULT_READ_TIMEOUT = 0;

    public final InetAddress	addr;

    private final LinkedList<HttpClient>	sessions;

    private int			port;
    private int			connectTimeout, readTimeout;
    private Transport	transport;
    private Type		type;
    private String		login, password, vfiler;
    private AuthStyle	authStyle;
    private Charset		decodeCharset;

    public ZapiServer(InetAddress addr) {
	this.addr = addr;
	this.sessions = new LinkedList<HttpClient>();
	this.port = DEFAULT_PORT;
	connectTimeout = DEFAULT_CONNECT_TIMEOUT;
	readTimeout = DEFAULT_READ_TIMEOUT;
	transport = Transport.HTTP;
	type = Type.FILER;
	login = "root";
	password = "";
	authStyle = AuthStyle.LOGIN_PASSWORD;
	decodeCharset = StringUtils.UTF8;
    }

    public ZapiServer(String name) throws UnknownHostException {
	this(getAddr(name));
    }

    public void setDefaultPort() {
	port = DEFAULT_PORT;
    }

    public void setPort(int port) {
	if ((1 > port) || (65535 < port)) {
	    throw new IllegalArgumentException("port must be in range 1-65535");
	}
	this.port = port;
    }

    /**
     * An explicit port wins; otherwise DFM over HTTPS, for example, yields 8488 and FILER over
     * HTTP yields 80.
     */
    private int getPort() {
	return (DEFAULT_PORT != port) ? port : transport.getDefaultPort(type);
    }

    public void setConnectTimeout(int connectTimeout) {
	if (0 > connectTimeout) {
	    throw new IllegalArgumentException("timeout value must be non-negative");
	}
	this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
	if (0 > readTimeout) {
	    throw new IllegalArgumentException("timeout value must be non-negative");
	}
	this.readTimeout = readTimeout;
    }

    public void setTransport(Transport transport) {
	if (null == transport) {
	    throw new NullPointerException("transport cannot be null");
	}
	this.transport = transport;
    }

    public void setLogin(String login) {
	if (null == login) {
	    throw new NullPointerException("login cannot be null");
	}
	this.login = login;
    }

    private String getLogin() {
	return login;
    }

    public void setPassword(String password) {
	if (null == password) {
	    throw new NullPointerException("password cannot be null");
	}
	this.password = password;
    }

    /**
     * The type is read again on every invoke, where it chooses the URI, the default port and
     * whether SSH is allowed.
     */
    public void setType(Type type) {
	this.type = type;
    }

    public Type getType() {
	return type;
    }

    public void setAuthStyle(AuthStyle authStyle) {
	this.authStyle = authStyle;
    }

    public AuthStyle getAuthStyle() {
	return authStyle;
    }

    /**
     * A non-null vfiler raises the envelope version to 1.7 and adds a vfiler attribute on HTTP
     * requests; it has no effect on the SSH path.
     */
    public void setVfiler(String vfiler) {
	this.vfiler = vfiler;
    }

    public String getVfiler() {
	return vfiler;
    }

    public void setDecodeCharset(Charset decodeCharset) {
	this.decodeCharset = decodeCharset;
    }

    public Charset getDecodeCharset() {
	return decodeCharset;
    }

    public void close() {
    }

    /**
     * Dispatches on the transport and returns the results element when its status is passed;
     * failures surface as exceptions from the chosen transport or from xmlToElem.
     */
    public NaElem invoke(NaElem xi) throws ZapiException {
	String xmlIn = xi.getXml(false);

	String xmlOut;
	if (Transport.SSH == transport) {
	    // Newlines are escaped as character references so the request stays on one line when the
	    // FILER path appends it to a shell command.
	    xmlIn = xmlIn.replace("\n", "&#10;");
	    xmlOut = invokeSsh(xmlIn);
	}
	else {
	    xmlIn = wrapXmlForHttp(xmlIn);
	    xmlOut = invokeHttp(xmlIn);
	}

	return xmlToElem(xmlOut);
    }

    /**
     * For a vfiler named vf1 the opening tag reads version='1.7' plus vfiler='vf1'; without one it
     * reads version='1.0' and has no vfiler attribute.
     */
    private String wrapXmlForHttp(String xml) {
	StringBuilder buf = new StringBuilder();

	buf.append("<?xml version='1.0' encoding='utf-8' ?>\r\n");

	buf.append("<!DOCTYPE netapp SYSTEM 'file:/etc/netapp_filer.dtd'>\r\n");

	buf.append("<netapp version='");
	buf.append(String.format("%d.%d", 1, (null != vfiler) ? 7 : 0));
	buf.append("' xmlns='http://www.soltevo.com/filer/admin'");
	if (null != vfiler) {
	    buf.append(" vfiler='");
	    buf.append(vfiler);
	    buf.append('\'');
	}
	buf.append('>');

	buf.append(xml);

	buf.append("</netapp>\r\n");

	return buf.toString();
    }

    /**
     * Validates the reply envelope and returns its results child when the status is passed;
     * otherwise it throws ZapiFailedException with the server's errno and reason.
     */
    private NaElem xmlToElem(String xml) throws ZapiFailedException, ZapiProtocolException {
	// Extract the important parts of the XML in preparation for parsing
	Matcher m = XML_PATTERN.matcher(xml);
	if (!m.matches()) {
	    throw new ZapiProtocolException("Bad XML structure");
	}

	// Parse the XML from the <netapp> node down
	StringReader sr = new StringReader(m.group(1) + m.group(3));
	// Only the declaration and the root element are parsed, so the DOCTYPE captured in group 2
	// never reaches the parser.
	NaElem netappElem = ZapiParser.parseTree(sr);

	// Check that there's just one node under <netapp>
	if (!"netapp".equals(netappElem.name)) {
	    throw new ZapiProtocolException("No <netapp> node");
	}
	if (1 < netappElem.numChildren()) {
	    throw new ZapiProtocolException("Multipe elements inside <netapp> node");
	}

	// Grab the <results> node and check its status attribute
	NaElem resultsElem = netappElem.getChild("results");
	if (null == resultsElem) {
	    throw new ZapiProtocolException("No <results> node");
	}
	if (!(resultsElem instanceof NaElemWithAttrs)) {
	    throw new ZapiProtocolException("No status attribute in <results> node");
	}
	NaElemWithAttrs resultsElemWithAttrs = (NaElemWithAttrs)resultsElem;

	if ("passed".equals(resultsElemWithAttrs.getAttr("status"))) {
	    // We're good
	    return resultsElem;
	}
	else {
	    // Extract the error code and reason and throw failure exception
	    String s = resultsElemWithAttrs.getAttr("errno");
	    int errno;
	    if (null == s) {
		// A failure with no errno attribute still throws ZapiFailedException, using this fixed
		// code.
		errno = 13114;
	    }
	    else {
		try {
		    errno = Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
		    // A non-numeric errno such as 'abc' is treated as a protocol error, not as a server
		    // failure.
		    throw new ZapiProtocolException("Malformed errno code: " + s, e);
		}
	    }
	    throw new ZapiFailedException(errno, resultsElemWithAttrs.getAttr("reason"));
	}
    }

    /**
     * Runs the request over SSH, only for types marked as supporting it, and returns the raw XML
     * reply; the runner is closed even when the command throws.
     */
    private String invokeSsh(String api) throws ZapiException {
	if (!type.supportsSsh) {
	    throw new ZapiException("SSH not supported for " + type);
	}

	try {
	    // Loading the JSch class up front turns a missing SSH library into a ZapiError before any
	    // connection is attempted.
	    Class.forName("com.jcraft.jsch.JSch");
	}
	catch (ClassNotFoundException e) {
	    throw new ZapiError("Failed to load SSH library", e);
	}

	// Uses the numeric host address and the same port rule as HTTP, which gives 22 unless setPort
	// was called.
	SshRunner sshRunner = new SshRunner(addr.getHostAddress(), getPort(), login, password);
	String xml = null;
	try {
	    if (Type.FILER == type) {
		// For FILER the request becomes part of the remote command line, after the priv set
		// advanced command, and its output must already be a complete envelope that matches
		// XML_PATTERN.
		xml = sshRunner.run("priv set advanced ; ontapi execute " + api, null, decodeCharset);
	    }
	    else if (Type.DFM == type) {
		// For DFM the request is passed as the second argument of run, and the output is wrapped
		// in a fixed declaration, DOCTYPE and root element so that it fits XML_PATTERN.
		xml = "<?xml version='1.0' ?>\n<!DOCTYPE netapp SYSTEM 'http://127.0.0.1:8088/netapp_server.dtd'>\n<netapp version='1.0' xmlns='http://www.soltevo.com/filer/admin'>" +
			    sshRunner.run("/usr/bin/dfmapi", api, decodeCharset) +
			"</netapp>";
	    }
	    else {
		throw new AssertionError("Unsupported type " + type);
	    }
	}
	finally {
	    sshRunner.close();
	}

	return xml;
    }

    /**
     * Sends the enveloped request as one POST over a new connection and returns the body decoded
     * with decodeCharset, mapping each failure stage to its own exception.
     */
    private String invokeHttp(String api) throws ZapiAuthenticationException, ZapiProtocolException, ZapiConnectException, ZapiCommunicationException, ZapiDecodeException {
	// Build the socket address
	InetSocketAddress sockAddr = new InetSocketAddress(addr, getPort());

	// Convert the XML request to a byte array
	byte[] content = StringUtils.getStringBytes(api, StringUtils.UTF8);

	// Build the HTTP request
	HttpRequest request = new HttpRequest(HttpMethod.POST, type.uri);

	// Set the request's body and content-related headers
	request.setContents(content);
	// Content-Length counts encoded bytes, not characters: a body containing one é is one byte
	// longer than its character count.
	request.setHeader("Content-Length", Integer.toString(content.length));
	request.setHeader("Content-Type", "text/xml; encoding=utf8");

	// Set up authentication
	if (AuthStyle.LOGIN_PASSWORD == authStyle) {
	    // Login:password via HTTP Basic auth
	    request.setBasicAuthorization(getLogin(), password);
	}

	// Keep-alive is disabled
	final boolean keepAlive = false;
	if (keepAlive) {
	    request.setHeader("Connection", "Keep-Alive");
	}
	HttpClient client;
	try {
	    // HOSTS_EQUIV sends no Authorization header and instead asks HttpClient to bind a local
	    // port below 1024.
	    client = new HttpClient(Transport.HTTPS == transport, sockAddr, AuthStyle.HOSTS_EQUIV == authStyle, connectTimeout, readTimeout);
	}
	catch (IOException e) {
	    throw new ZapiConnectException(e);
	}

	// Process the request and response
	HttpResponse response;
	try {
	    response = client.doRequest(request);
	}
	catch (IOException e) {
	    throw new ZapiCommunicationException(e);
	}
	catch (HttpException e) {
	    throw new ZapiProtocolException("HTTP protocol error", e);
	}
	finally {
	    try {
		// The connection is closed whether or not the request succeeded, and an error on close is
		// ignored so that it cannot mask the real outcome.
		client.close();
	    }
	    catch (IOException e) {}
	}

	// A 401 becomes an authentication failure; any status other than 200 becomes a
	// ZapiHttpException carrying the status code and the reason phrase.
	if (401 == response.statusCode) {
	    // Login failed
	    throw new ZapiAuthenticationException("Authorization failed");
	}
	else if (200 != response.statusCode) {
	    // Unexpected status code
	    throw new ZapiHttpException(response.statusCode, response.reasonPhrase);
	}

	// Successful request! Convert the contents to a string.
	try {
	    return StringUtils.getStringFromBytes2(response.getContents(), decodeCharset);
	}
	catch (CharacterCodingException e) {
	    throw new ZapiDecodeException(e);
	}
    }

}

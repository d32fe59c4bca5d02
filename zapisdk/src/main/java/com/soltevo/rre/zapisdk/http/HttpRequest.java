/*
 * Adds the request line to the headers and body held by HttpMessage. Callers build requests to
 * send, and read parses one from a stream: the request line, then header lines until a blank line,
 * then a body for any method except GET.
 */
package com.soltevo.rre.zapisdk.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpRequest extends HttpMessage {

    /**
     * For 'POST /apis/XMLrequest HTTP/1.1', group 1 is POST, group 2 is the path and group 4 is
     * HTTP/1.1; the version part may be absent.
     */
    private static final Pattern requestPattern = Pattern.compile("([A-Z]+) ([^\\s]+)( (HTTP/1\\.(0|1)))?");

    public final HttpMethod method;
    public final String path;

    public HttpRequest(String path) {
	this(HttpMethod.GET, path);
    }

    public HttpRequest(HttpMethod method, String path) {
	this(method, path, HttpVersion.HTTP_1_1);
    }

    public HttpRequest(HttpMethod method, String path, HttpVersion version) {
	super(version);
	this.method = method;
	this.path = path;
    }

    public void setBasicAuthorization(String username, String password) {
	// The credentials are joined with a colon before Base64 encoding, so login root with an empty
	// password encodes 'root:'.
	setHeader("Authorization", "Basic " + Base64.encodeStringUtf8(username + ":" + password));
    }

    public static HttpRequest read(InputStream in) throws IOException, HttpException {
	// Read the request line
	String line = readLine(in);

	Matcher m = requestPattern.matcher(line);
	if (!m.matches()) {
	    throw new HttpException("Malformed response: " + line);
	}

	// The version group is absent when the request line has no version
	HttpRequest request = new HttpRequest(HttpMethod.fromString(m.group(1)), m.group(2),
			(null == m.group(4) || "".equals(m.group(4))) ? null : HttpVersion.fromString(m.group(4)));

	// Read headers
	while (true) {
	    line = readLine(in);

	    if (0 == line.length()) {
		// Blank line ends headers
		break;
	    }

	    // Process the header line
	    request.processHeaderLine(line);
	}

	// readContents uses Content-Length when it is present and otherwise reads until the stream
	// ends.
	if (HttpMethod.GET != request.method) {
	    request.readContents(in);
	}

	return request;
    }

    @Override
    protected String firstLine() {
	// A request parsed without a version is written back without one.
	if (null == version) {
	    return String.format("%s %s\r\n", method, path);
	}
	else {
	    return String.format("%s %s %s\r\n", method, path, version);
	}
    }

}

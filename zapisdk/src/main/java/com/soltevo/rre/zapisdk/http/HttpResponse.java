package com.soltevo.rre.zapisdk.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpResponse extends HttpMessage {

	/**
	 * Groups: 1 is the version, 3 the status code, 4 the rest; "HTTP/1.1 200 OK" gives 200 and "
	 * OK", trimmed to "OK".
	 */
	private static final Pattern responsePattern = Pattern
			.compile("(HTTP/1\\.(0|1)) (\\d{3})(.*)");
	public final int statusCode;
	public final String reasonPhrase;

	public HttpResponse(final HttpVersion version, final int statusCode,
			final String reasonPhrase) {
		super(version);
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
	}

	/**
	 * Read an HTTP response from an input stream, blocking until the response
	 * is complete.
	 */
	public static HttpResponse read(final InputStream in)
			throws IOException, HttpException {
		String line = readLine(in);
		Matcher matcher = responsePattern.matcher(line);
		if (!matcher.matches()) {
			throw new HttpException("Malformed response: " + line);
		}
		HttpResponse response = new HttpResponse(HttpVersion.fromString(matcher
				.group(1)), Integer.parseInt(matcher.group(3)),
				matcher.group(4).trim());
		while (true) {
			line = readLine(in);
			// An empty line ends the headers; the body follows it.
			if (0 == line.length()) {
				break;
			}
			response.processHeaderLine(line);
		}
		response.readContents(in);
		return response;
	}

	/**
	 * Whether the end of the response is marked with either a Content-Length
	 * or Transfer-Encoding header and the Connection header allows the
	 * underlying TCP connection to be kept alive for future requests.
	 */
	public boolean canKeepAlive() {
		String contentLength = this.getHeader("Content-Length");
		String transferEncoding = this.getHeader("Transfer-Encoding");
		// Without either header the body ends only when the connection closes, so it cannot be
		// reused.
		if (null == contentLength && null == transferEncoding) {
			return false;
		}
		String connection = this.getHeader("Connection");
		// HTTP/1.1 persists unless "close" is sent; HTTP/1.0 persists only with "Keep-Alive".
		if (HttpVersion.HTTP_1_1 == this.version
				&& (null == connection || !connection.equalsIgnoreCase("close"))) {
			return true;
		}
		else if (HttpVersion.HTTP_1_0 == this.version
				&& null != connection && connection.equalsIgnoreCase("Keep-Alive")) {
			return true;
		}
		return false;
	}

	@Override
	protected String firstLine() {
		// An empty reason drops the trailing space, giving "HTTP/1.1 204\r\n".
		if (0 == this.reasonPhrase.length()) {
			return String.format("%s %d\r\n", this.version, this.statusCode);
		}
		else {
			return String.format("%s %d %s\r\n", this.version, this.statusCode,
					this.reasonPhrase);
		}
	}

}

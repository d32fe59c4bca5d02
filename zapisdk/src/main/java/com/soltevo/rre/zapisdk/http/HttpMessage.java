package com.soltevo.rre.zapisdk.http;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public abstract class HttpMessage {

    /**
     * Written after the headers to give the empty line that ends them.
     */
    private static final byte[] CRLF = { 13, 10 };

    /**
     * The HTTP version specified in the request/start line.
     */
    public final HttpVersion version;

    /**
     * A map that resolves HTTP header keys, which are case-insensitive,
     * to the real key the header gives them.
     */
    protected final HashMap<String, String> headerLowerCase;

    /**
     * A map of the HTTP headers, which can be modified.
     */
    protected final HashMap<String, String> header;

    /**
     * The request contents, from the request body.
     */
    protected byte[] contents;

    protected HttpMessage(HttpVersion version) {
	this.version = version;
	headerLowerCase = new HashMap<String, String>();
	header = new HashMap<String, String>();
	contents = null;
    }

    public void setContents(byte[] contents) {
	this.contents = contents;
    }

    public byte[] getContents() {
	return contents;
    }

    /**
     * The first spelling seen for a key is kept. After setHeader("content-type", ...),
     * getHeader("Content-Type") finds it, and it is written as "content-type". getHeader and
     * removeHeader also record a spelling when no such header exists.
     */
    private String fixHeaderKey(String key) {
	String fixed = headerLowerCase.get(key.toLowerCase());
	if (null == fixed) {
	    headerLowerCase.put(key.toLowerCase(), key);
	    fixed = key;
	}
	return fixed;
    }

    public String getHeader(String key) {
	key = fixHeaderKey(key);
	return header.get(key);
    }

    public void setHeader(String key, String value) {
	key = fixHeaderKey(key);
	if (null == value) {
	    // A null value removes the header.
	    header.remove(key);
	}
	else {
	    header.put(key, value);
	}
    }

    public String removeHeader(String key) {
	key = fixHeaderKey(key);
	return header.remove(key);
    }

    protected static String readLine(InputStream in) throws IOException {
	byte[] buffer = new byte[128];
	int nb = 0;
	scan: while (true) {
	    int c = in.read();
	    // EOF with no bytes read throws EOFException; EOF after some bytes ends the line.
	    if (0 > c) {
		if (0 == nb) {
		    // EOF at the start of a line
		    throw new EOFException();
		}
		else {
		    // End at EOF after some data - OK
		    break scan;
		}
	    }
	    else if ('\n' == c) {
		// End of line
		break scan;
	    }
	    else if ('\r' == c) {
		// A CR must be followed by LF, or IOException is thrown; a lone LF also ends a line.
		c = in.read();
		if ('\n' == c) {
		    // Proper end of line
		    break scan;
		}
		else {
		    // Invalid character after CR
		    throw new IOException("Invalid line terminator");
		}
	    }

	    // Accumulate the character
	    buffer[nb++] = (byte)c;

	    // Make sure we didn't run out of buffer
	    if (buffer.length < nb*2) {
		// The buffer doubles once it is more than half full, so the next byte always fits: 128
		// bytes grow to 256 at the 65th byte.
		byte[] b2 = new byte[buffer.length*2];
		System.arraycopy(buffer, 0, b2, 0, nb);
		buffer = b2;
	    }
	}

	// Convert the line to a Java String
	String line = StringUtils.getStringFromBytes(buffer, 0, nb, StringUtils.UTF8);

	// Surrounding whitespace is removed, so an all-blank line reads as "".
	return line.trim();
    }

    protected void readContents(InputStream in) throws IOException {
	// Try to read the content length from the headers
	String contentLength = getHeader("Content-Length");

	byte[] buffer;

	// Without Content-Length the body runs to EOF, so this only ends when the peer closes or the
	// read timeout passes.
	if (null == contentLength) {
	    /* No Content-Length header. Read until EOF using a temporary buffer. */
	    ByteArrayOutputStream temp = new ByteArrayOutputStream();
	    buffer = new byte[1024];

	    while (true) {
		int n = in.read(buffer);
		if (0 <= n) {
		    // Accumulate the data
		    temp.write(buffer, 0, n);
		}
		else {
		    // EOF
		    break;
		}
	    }

	    setContents(temp.toByteArray());

	    return;
	}

	// A non-numeric value throws NumberFormatException, and a negative one
	// NegativeArraySizeException.
	int length = Integer.parseInt(contentLength);
	buffer = new byte[length];

	// read may return fewer bytes than asked, so this loops until length bytes are in; EOF before
	// that throws.
	for (int nb = 0; nb < length; ) {
	    int n = in.read(buffer, nb, (length - nb));
	    if (0 > n) {
		throw new EOFException("Encountered EOF at " + nb + "/" + length + " bytes");
	    }
	    nb += n;
	}

	setContents(buffer);
    }

    protected void processHeaderLine(String line) throws HttpException {
	int split = line.indexOf(':');
	if (0 > split) {
	    throw new HttpException("Invalid header line: " + line);
	}

	// Splits at the first colon and does not trim the key: "Host: a:8080" gives "Host" and
	// "a:8080".
	setHeader(line.substring(0, split), line.substring(split+1).trim());
    }

    public void write(OutputStream out) throws IOException {
	/* Assemble the entire request into a buffer before writing it. */
	byte[] headerBytes = StringUtils.getStringBytes(toString(), StringUtils.UTF8);
	// The header text, the closing CRLF and the body go out in a single write.
	int len = headerBytes.length + CRLF.length;
	if (null != contents) {
	    len += contents.length;
	}
	byte[] buffer = new byte[len];

	System.arraycopy(headerBytes, 0, buffer, 0, headerBytes.length);
	System.arraycopy(CRLF, 0, buffer, headerBytes.length, CRLF.length);
	if (null != contents) {
	    System.arraycopy(contents, 0, buffer, headerBytes.length+CRLF.length, contents.length);
	}

	out.write(buffer);
    }

    protected abstract String firstLine();

    protected String headersString() {
	StringBuilder s = new StringBuilder();
	// HashMap order, so headers are written in no fixed order.
	for (String key : header.keySet()) {
	    s.append(key).append(": ").append(header.get(key)).append("\r\n");
	}
	return s.toString();
    }

    public String toString() {
	// The text ends with the last header's CRLF; write adds the CRLF that closes the header block.
	return firstLine() +
		headersString();
    }

}

/*
 * Stand-in (stubs/) for a storage controller, a device that this machine lacks: a small server of
 * its XML API, answering the APIs that anegada's ZapiUtil calls from a state file.
 *
 *   java stubs/FilerStandIn.java ADDRESS STATE_FILE [KEYSTORE]
 *
 * Serves the URI of ZapiServer.Type.FILER over HTTP on ADDRESS:80 and, given a
 * PKCS12 keystore (password: system property javax.net.ssl.keyStorePassword, default changeit),
 * over HTTPS on ADDRESS:443. The state file (properties) is read again on each request, so it can
 * be edited while the monitor runs:
 *   username, password              the credentials it accepts (Basic auth), else 401
 *   system-name, partner-system-name
 *   cf.is-enabled, cf.is-interconnect-up, cf.state, cf.takeover-failure-reason
 *   root-volume                     the root volume's name
 *   volume.NAME=TYPE AGGREGATE      each volume
 *   aggr.NAME=MIRROR-STATUS         each aggregate
 *   failed.API=ERRNO REASON         that API answers with a failed result (empty: it works)
 * cf-force-takeover sets cf.state to TAKEOVER in the file. Each request is printed on stdout.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FilerStandIn {

	private static final String URI = "/servlets/netapp.servlets.admin.XMLrequest_filer";

	private final Path stateFile;

	FilerStandIn(Path stateFile) {
		this.stateFile = stateFile;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: java FilerStandIn.java ADDRESS STATE_FILE [KEYSTORE]");
			System.exit(1);
		}
		FilerStandIn filer = new FilerStandIn(Path.of(args[1]));

		HttpServer http = HttpServer.create(new InetSocketAddress(args[0], 80), 0);
		http.createContext(URI, exchange -> filer.handle(exchange, "http"));
		http.start();

		if (args.length > 2) {
			char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "changeit").toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(args[2])) {
				keyStore.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);

			HttpsServer https = HttpsServer.create(new InetSocketAddress(args[0], 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext(URI, exchange -> filer.handle(exchange, "https"));
			https.start();
		}
		System.out.println("Filer stand-in on " + args[0] + " serving " + args[1]);
	}

	private void handle(HttpExchange exchange, String scheme) {
		try (exchange) {
			Properties state = readState();
			String expected = "Basic " + Base64.getEncoder().encodeToString(
					(state.getProperty("username") + ":" + state.getProperty("password")).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				System.out.println(scheme + " refused credentials");
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"filer\"");
				send(exchange, 401, "Unauthorized");
				return;
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element netapp = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
			Element api = firstElement(netapp);
			System.out.println(scheme + " " + api.getTagName());
			send(exchange, 200, "<?xml version='1.0' encoding='UTF-8' ?>\n"
					+ "<!DOCTYPE netapp SYSTEM 'file:/etc/netapp_filer.dtd'>\n"
					+ "<netapp version='1.1' xmlns='http://www.soltevo.com/filer/admin'>" + results(api, state) + "</netapp>\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String results(Element api, Properties state) throws Exception {
		// A failure set under failed.API is answered before any state is read, so any API can be
		// made to fail on demand; a real controller fails only on its own errors.
		String[] failure = state.getProperty("failed." + api.getTagName(), "").trim().split("\\s+", 2);
		if (failure.length == 2) {
			return failed(Integer.parseInt(failure[0]), failure[1]);
		}
		switch (api.getTagName()) {
		case "system-get-info":
			return passed(elem("system-info", text("system-name", state.getProperty("system-name"))
					+ text("partner-system-name", state.getProperty("partner-system-name"))));
		case "cf-status":
			String reason = state.getProperty("cf.takeover-failure-reason", "");
			return passed(text("is-enabled", state.getProperty("cf.is-enabled"))
					+ text("is-interconnect-up", state.getProperty("cf.is-interconnect-up"))
					+ text("state", state.getProperty("cf.state"))
					+ (reason.isEmpty() ? "" : text("takeover-failure-reason", reason)));
		case "aggr-list-info":
			StringBuilder aggrs = new StringBuilder();
			for (Map.Entry<String, String> aggr : named(state, "aggr.").entrySet()) {
				aggrs.append(elem("aggr-info", text("name", aggr.getKey()) + text("mirror-status", aggr.getValue())));
			}
			return passed(elem("aggregates", aggrs.toString()));
		case "volume-get-root-name":
			return passed(text("volume", state.getProperty("root-volume")));
		case "volume-list-info":
			Map<String, String> volumes = named(state, "volume.");
			// The first child element is taken as the volume name whatever its tag, unlike a real
			// controller, which reads a named volume element.
			Element wanted = firstElement(api);
			if (wanted != null) {
				String name = wanted.getTextContent().trim();
				if (!volumes.containsKey(name)) {
					return failed(13040, "No volume named " + name + " exists");
				}
				volumes.keySet().retainAll(List.of(name));
			}
			StringBuilder vols = new StringBuilder();
			for (Map.Entry<String, String> volume : volumes.entrySet()) {
				String[] typeAndAggr = volume.getValue().trim().split("\\s+");
				vols.append(elem("volume-info", text("name", volume.getKey()) + text("type", typeAndAggr[0])
						+ text("containing-aggregate", typeAndAggr.length > 1 ? typeAndAggr[1] : "")));
			}
			return passed(elem("volumes", vols.toString()));
		case "cf-force-takeover":
			// A forced takeover here only rewrites cf.state to TAKEOVER in the state file and
			// passes at once; a real controller would take over its partner's service.
			List<String> lines = Files.readAllLines(stateFile).stream()
					.map(line -> line.startsWith("cf.state=") ? "cf.state=TAKEOVER" : line)
					.collect(Collectors.toList());
			Path written = Files.write(stateFile.resolveSibling(stateFile.getFileName() + ".new"), lines);
			Files.move(written, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			return passed("");
		default:
			return failed(13005, "Unable to find API: " + api.getTagName());
		}
	}

	private Properties readState() throws Exception {
		Properties state = new Properties();
		try (Reader reader = Files.newBufferedReader(stateFile)) {
			state.load(reader);
		}
		return state;
	}

	/** The properties under a prefix, by the name that follows it. */
	private static Map<String, String> named(Properties state, String prefix) {
		Map<String, String> map = new TreeMap<>();
		for (String key : state.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				map.put(key.substring(prefix.length()), state.getProperty(key));
			}
		}
		return map;
	}

	private static Element firstElement(Element parent) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				return (Element) node;
			}
		}
		return null;
	}

	private static String passed(String content) {
		return "<results status=\"passed\">" + content + "</results>";
	}

	private static String failed(int errno, String reason) {
		return "<results status=\"failed\" errno=\"" + errno + "\" reason=\"" + escape(reason) + "\"/>";
	}

	private static String elem(String name, String xml) {
		return "<" + name + ">" + xml + "</" + name + ">";
	}

	private static String text(String name, String value) {
		return elem(name, escape(value == null ? "" : value));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int status, String body) throws Exception {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}

/*
 * Runs ZapiServer.invoke end to end against real servers bound to loopback on ports the OS picks.
 * serve and answer store the server they start in a field, so stop, run after each test, shuts it
 * down. zapiServer then points a ZapiServer at that port with a five-second read timeout. The HTTP
 * tests check how invoke reports a passed or failed result, statuses 401 and 500, a body that
 * isn't a ZAPI reply and a refused connection. The SSH test checks a round trip, a wrong password
 * and closing of sessions, and the HTTPS test checks that a certificate for another address is
 * refused.
 */
package com.soltevo.rre.zapisdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ZapiServer.invoke against a server on loopback: the JDK's HttpServer or HttpsServer, which keep
 * connections alive and name their header "Content-length", or Apache MINA's SshServer.
 */
class ZapiServerTest {

  /**
   * The XML declaration and DOCTYPE that start every canned reply, so each body reads as a whole
   * ZAPI response document.
   */
  private static final String HEAD = "<?xml version='1.0' encoding='UTF-8' ?>\n"
      + "<!DOCTYPE netapp SYSTEM 'file:/etc/netapp_filer.dtd'>\n";

  /**
   * A passed reply whose system-name is fas1, which both the HTTP and the SSH tests read back.
   */
  private static final String SYSTEM_INFO = HEAD + "<netapp version='1.1'><results status=\"passed\">"
      + "<system-info><system-name>fas1</system-name></system-info></results></netapp>";

  private HttpServer server;
  private SshServer sshServer;

  /** A server that answers every request with this status and body. */
  private ZapiServer serve( int status, String body ) throws Exception {
    // Port 0 lets the OS choose a free port, and a backlog of 0 means the system default.
    return answer( HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 ), status, body );
  }

  private ZapiServer answer( HttpServer httpServer, int status, String body ) throws Exception {
    server = httpServer;
    // One handler on the root path answers every request the same way, whatever its method, path
    // or body. Closing the exchange ends the response.
    server.createContext( "/", exchange -> {
      byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
      // A positive length makes the JDK send a fixed-length header instead of chunked encoding.
      // Every body here is non-empty, so the length is never 0.
      exchange.sendResponseHeaders( status, bytes.length );
      exchange.getResponseBody().write( bytes );
      exchange.close();
    } );
    server.start();
    // getAddress returns the port that was really bound, not the 0 asked for.
    return zapiServer( server.getAddress().getPort() );
  }

  private static ZapiServer zapiServer( int port ) throws Exception {
    ZapiServer zapi = new ZapiServer( InetAddress.getByName( "127.0.0.1" ) );
    zapi.setPort( port );
    zapi.setReadTimeout( 5000 );
    return zapi;
  }

  @AfterEach
  void stop() throws Exception {
    if( server != null )
      server.stop( 0 );
    if( sshServer != null )
      sshServer.stop( true );
  }

  @Test
  void passedResultIsReadByItsLength() throws Exception {
    ZapiServer zapi = serve( 200, SYSTEM_INFO );

    NaElem results = zapi.invoke( new NaElem( "system-get-info" ) );

    assertEquals( "fas1", results.getChild( "system-info" ).getChildContent( "system-name" ) );
  }

  @Test
  void failedResultGivesErrnoAndReason() throws Exception {
    ZapiServer zapi = serve( 200, HEAD + "<netapp version='1.1'>"
        + "<results status=\"failed\" errno=\"13005\" reason=\"Unable to find API: foo\"/></netapp>" );

    ZapiFailedException e = assertThrows( ZapiFailedException.class, () -> zapi.invoke( new NaElem( "foo" ) ) );
    assertEquals( 13005, e.errno );
    assertEquals( "Unable to find API: foo", e.reason );
  }

  @Test
  void httpStatusesMapToTheirExceptions() throws Exception {
    ZapiServer refused = serve( 401, "Unauthorized" );
    assertThrows( ZapiAuthenticationException.class, () -> refused.invoke( new NaElem( "cf-status" ) ) );
    // Stops the 401 server now: serve overwrites the field, so the after-each hook would only stop
    // the 500 server.
    stop();

    ZapiServer broken = serve( 500, "Internal Server Error" );
    ZapiHttpException e = assertThrows( ZapiHttpException.class, () -> broken.invoke( new NaElem( "cf-status" ) ) );
    assertEquals( 500, e.statusCode );
  }

  @Test
  void replyWithoutNetappStructureIsAProtocolError() throws Exception {
    ZapiServer zapi = serve( 200, "<html><body>Not an API</body></html>" );

    assertThrows( ZapiProtocolException.class, () -> zapi.invoke( new NaElem( "cf-status" ) ) );
  }

  @Test
  void refusedConnectionIsAConnectError() throws Exception {
    int port;
    // Binding port 0 and closing the socket at once leaves a port with no listener, so the later
    // connect is refused.
    try( ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getByName( "127.0.0.1" ) ) ) {
      port = socket.getLocalPort();
    }

    assertThrows( ZapiConnectException.class, () -> zapiServer( port ).invoke( new NaElem( "cf-status" ) ) );
  }

  @Test
  void sshCallAnswersAndWrongPasswordIsAnAuthenticationError() throws Exception {
    sshServer = SshServer.setUpDefaultServer();
    sshServer.setHost( "127.0.0.1" );
    sshServer.setPort( 0 );
    sshServer.setKeyPairProvider( new SimpleGeneratorHostKeyProvider() );
    // Only root with the password secret is accepted. The test sets no user, so it relies on the
    // user that ZapiServer sends by default.
    sshServer.setPasswordAuthenticator( ( user, password, session ) -> "root".equals( user ) && "secret".equals( password ) );
    sshServer.setCommandFactory( ( channel, command ) -> new AbstractCommandSupport( command, null ) {
      @Override
      public void run() {
        try {
          // Any call other than system-get-info, such as the cf-status call below, exits with 1
          // and writes no output.
          if( !command.contains( "ontapi execute <system-get-info" ) ) {
            onExit( 1 );
            return;
          }
          getOutputStream().write( SYSTEM_INFO.getBytes( StandardCharsets.UTF_8 ) );
          getOutputStream().flush();
          onExit( 0 );
        } catch( Exception e ) {
          onExit( 2, e.toString() );
        }
      }
    } );
    sshServer.start();

    ZapiServer zapi = zapiServer( sshServer.getPort() );
    // The port and password setters are the same as for HTTP; only the transport decides which
    // protocol invoke uses.
    zapi.setTransport( ZapiServer.Transport.SSH );
    zapi.setPassword( "secret" );
    NaElem results = zapi.invoke( new NaElem( "system-get-info" ) );
    assertEquals( "fas1", results.getChild( "system-info" ).getChildContent( "system-name" ) );

    zapi.setPassword( "wrong" );
    assertThrows( ZapiAuthenticationException.class, () -> zapi.invoke( new NaElem( "system-get-info" ) ) );

    // a failed command still closes its session
    zapi.setPassword( "secret" );
    // cf-status makes the command exit 1 with no output, which invoke must report as a protocol
    // error.
    assertThrows( ZapiProtocolException.class, () -> zapi.invoke( new NaElem( "cf-status" ) ) );
    // The server closes sessions asynchronously, so this waits up to 50 × 100 ms = 5 s before
    // checking that none are left.
    for( int i = 0; i < 50 && !sshServer.getActiveSessions().isEmpty(); i++ )
      Thread.sleep( 100 );
    assertEquals( 0, sshServer.getActiveSessions().size() );
  }

  @Test
  void httpsRefusesACertificateForAnotherAddress( @TempDir Path dir ) throws Exception {
    Path keystore = dir.resolve( "filer.p12" );
    Process keytool = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "keytool" ).toString(),
        "-genkeypair", "-alias", "filer", "-keyalg", "RSA", "-dname", "CN=127.0.0.2", "-ext", "SAN=ip:127.0.0.2",
        "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit" ).inheritIO().start();
    assertEquals( 0, keytool.waitFor() );
    // The same keystore serves as the client's trust store, so the certificate chain is trusted
    // and only the address check can fail.
    System.setProperty( "javax.net.ssl.trustStore", keystore.toString() );
    System.setProperty( "javax.net.ssl.trustStorePassword", "changeit" );
    KeyManagerFactory keys = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
    keys.init( KeyStore.getInstance( keystore.toFile(), "changeit".toCharArray() ), "changeit".toCharArray() );
    SSLContext ssl = SSLContext.getInstance( "TLS" );
    // Null trust managers and a null random source take the defaults, and the server asks for no
    // client certificate.
    ssl.init( keys.getKeyManagers(), null, null );
    HttpsServer https = HttpsServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
    https.setHttpsConfigurator( new HttpsConfigurator( ssl ) );

    ZapiServer zapi = answer( https, 200, SYSTEM_INFO );
    zapi.setTransport( ZapiServer.Transport.HTTPS );
    assertThrows( ZapiCommunicationException.class, () -> zapi.invoke( new NaElem( "system-get-info" ) ) );
  }
}

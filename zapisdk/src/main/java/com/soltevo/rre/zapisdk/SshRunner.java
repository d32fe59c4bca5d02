/*
 * Runs shell commands over one password-authenticated SSH session: the constructor connects once,
 * and each run call opens an exec channel, sends the optional input, waits for the command to
 * finish and decodes its output with the caller's charset. A nonzero exit status becomes a
 * protocol exception carrying the stderr text. close ends the session.
 */
package com.soltevo.rre.zapisdk;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.soltevo.rre.zapisdk.http.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Hashtable;

class SshRunner {
  private static final JSch jsch;
  private final Session session;

  static {
    // host keys are not checked against known hosts
    Hashtable<String, String> config = new Hashtable<String, String>();
    config.put( "StrictHostKeyChecking", "no" );
    JSch.setConfig( config );
    jsch = new JSch();
  }

  SshRunner( String host, int port, String login, String password ) throws ZapiConnectException,
      ZapiAuthenticationException {
    try {
      session = jsch.getSession( login, host, port );
      session.setPassword( password );
      session.connect();
    } catch( JSchException e ) {
      // Authentication failure is recognized only by this exact message text; every other failure
      // becomes a connect exception.
      if( "Auth fail".equals( e.getMessage() ) )
        throw new ZapiAuthenticationException( e.getMessage() );
      throw new ZapiConnectException( e );
    }
  }

  String run( String command, String input, Charset decodeCharset ) throws ZapiCommunicationException, ZapiProtocolException, ZapiDecodeException {
    ChannelExec channel;
    try {
      channel = (ChannelExec) session.openChannel( "exec" );
    } catch( JSchException e ) {
      throw new ZapiCommunicationException( e );
    }
    channel.setCommand( command );
    if( null == input )
      channel.setInputStream( null );
    else {
      // Input is always encoded as UTF-8; decodeCharset applies only to the output streams.
      ByteArrayInputStream in = new ByteArrayInputStream( StringUtils.getStringBytes( input, StringUtils.UTF8 ) );
      channel.setInputStream( in );
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    channel.setOutputStream( out );
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    channel.setErrStream( err );

    try {
      channel.connect();
    } catch( JSchException e ) {
      throw new ZapiCommunicationException( e );
    }

    // Polls every 50 ms until the channel closes, so the exit status and both buffers are
    // complete.
    while( !channel.isClosed() )
      try {
        Thread.sleep( 50 );
      } catch( InterruptedException e ) {
        // The interrupt flag is restored before failing, so callers can still see it.
        channel.disconnect();
        Thread.currentThread().interrupt();
        throw new ZapiCommunicationException( e );
      }

    int exitCode = channel.getExitStatus();
    channel.disconnect();
    String outStr, errStr;
    try {
      // Stderr is decoded even on success, so it is ready for the error message.
      outStr = StringUtils.getStringFromBytes2( out.toByteArray(), decodeCharset );
      errStr = StringUtils.getStringFromBytes2( err.toByteArray(), decodeCharset );
    } catch( CharacterCodingException e ) {
      throw new ZapiDecodeException( e );
    }

    // For example, exit code 2 with stderr "denied\n" gives a message ending "Exit code=2:
    // denied".
    if( 0 != exitCode )
      throw new ZapiProtocolException( "Command invocation failed. Exit code=" + exitCode + ": " + errStr.trim() );
    return outStr;
  }

  void close() {
    session.disconnect();
  }
}

package com.soltevo.rre.zapisdk;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class implements a ZAPI-specific XML parser, which converts the XML document into
 * an NaElem tree.
 */
class ZapiParser {
  /**
   * Shared factory with default settings, so it is not namespace aware and qname holds the tag as
   * written. Each parse gets a new reader from it.
   */
  private static SAXParserFactory factory = SAXParserFactory.newInstance();

  private ZapiParser() {
  }

  /**
   * Given an input reader, this parses the in XML document and returns an NaElem representing the
   * parsed input.
   *
   * @param in the input reader to parse
   *
   * @return the parsed document as an NaElem tree
   *
   * @throws ZapiProtocolException if the input does not appear to be a well-formed XML message
   */
  static NaElem parseTree( Reader in ) throws ZapiProtocolException {
    XMLReader xr;
    try {
      xr = factory.newSAXParser().getXMLReader();
    }
    catch( Exception e ) {
      // A parser that cannot be created is not a problem with the input, so it is raised as
      // ZapiError rather than ZapiProtocolException.
      throw new ZapiError( "Failed to get XML parser", e );
    }

    // external entities and DTDs are never loaded
    xr.setEntityResolver( new EntityResolver() {
      public InputSource resolveEntity( String publicId, String systemId ) {
        return new InputSource( new StringReader( "" ) );
      }
    } );

    NaHandler h = new NaHandler();
    xr.setContentHandler( h );
    try {
      xr.parse( new InputSource( in ) );
    }
    catch( SAXException e ) {
      throw new ZapiProtocolException( "Malformed XML", e );
    }
    catch( IOException e ) {
      // Only XML errors map to ZapiProtocolException; read failures from the reader become
      // ZapiError.
      throw new ZapiError( "I/O error during XML parsing", e );
    }

    return h.rootElem;
  }

  /**
   * This is an internal class used to handle the SAX events and build the tree.
   *
   * @see org.xml.sax.helpers.DefaultHandler
   * @see org.xml.sax.ContentHandler
   */
  private static class NaHandler extends DefaultHandler {
    private StringBuilder currentToken = new StringBuilder();
    private Stack<StringBuilder> tokens = new Stack<StringBuilder>();
    private Stack<NaElem> elementStack = new Stack<NaElem>();
    private NaElem currentElem = null, rootElem = null;

    NaHandler() {
    }

    /**
     * Called by the SAX parser at the start of each element.
     *
     * @see org.xml.sax.helpers.DefaultHandler#startElement(String, String, String, Attributes)
     */
    public void startElement( String uri, String name, String qname, Attributes attrs ) throws SAXException {
      // Saves the parent's text buffer so the parent's text resumes after this child closes.
      tokens.push( currentToken );
      currentToken = new StringBuilder();
      // The root pushes null, which endElement uses to recognise the root.
      elementStack.push( currentElem );

      if( null != attrs && 0 < attrs.getLength() ) {
        HashMap<String, String> map = new HashMap<String, String>();
        for( int i = 0; i < attrs.getLength(); i++ )
          map.put( attrs.getQName( i ), attrs.getValue( i ) );
        currentElem = new NaElemWithAttrs( qname, map );
      }
      else
        currentElem = new NaElem( qname );
    }

    /**
     * Called by the SAX parser at the end of each element.
     *
     * @see org.xml.sax.helpers.DefaultHandler#endElement(String, String, String)
     */
    public void endElement( String uri, String name, String qname ) {
      // Whitespace-only text is dropped, so indentation between tags leaves the children intact.
      // Non-blank text goes through setContent, which discards any children already added.
      String content = currentToken.toString().trim();
      if( 0 < content.length() )
        currentElem.setContent( content );

      currentToken = tokens.pop();
      NaElem popped = elementStack.pop();

      // Popping null means the root has closed, so it becomes the parse result.
      if( null == popped )
        rootElem = currentElem;
      else
        popped.addChild( currentElem );

      currentElem = popped;
    }

    /**
     * Called by the SAX parser when characters are found in the XML.  Here, they are added to
     * a string buffer.
     *
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int,
     *                         int)
     */
    public void characters( char[] buf, int offset, int len ) {
      // SAX may split one run of text across several calls, so the pieces are accumulated until
      // the element ends.
      currentToken.append( buf, offset, len );
    }
  }
}

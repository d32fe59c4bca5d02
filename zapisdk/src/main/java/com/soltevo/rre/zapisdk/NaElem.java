package com.soltevo.rre.zapisdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * An Element represents a Name-Content pair, with a flexible format.
 * <p/>
 * An element can contain one or the other, but not both at the same time. If the value of text is
 * non-null, it will ignore any other elements in the elements collection, even if the collection
 * has a non-zero length.
 * <p/>
 * Also, setting text on an Element will clear out the elements collection.
 */
public class NaElem implements Serializable {
  /**
   * Changing this value breaks deserialization of instances serialized before the change.
   */
  private static final long serialVersionUID = 8813623021909822407L;

  /**
   * Characters that sgmlAppend replaces with entity references. This set and the switch in
   * sgmlAppend must list the same characters, or the default branch throws AssertionError.
   */
  private static final BitSet escapeChars = new BitSet();

  static {
    escapeChars.set('&');
    escapeChars.set('<');
    escapeChars.set('>');
    escapeChars.set('\'');
    escapeChars.set('"');
  }

  /** The name of the element (always non-null) */
  public final String name;

  /** The content of this element, or null if the elements collection is being used */
  private String content;

  /** The collection of sub-elements, or null if the text is being used */
  private ArrayList<NaElem> children;

  /**
   * Creates an element with the specified name and
   * empty text.  This element should have children added to it using
   * {@link #addChild(NaElem)} or {@link #addNewChild(String, String)}.
   * <p/>
   *
   * @param name the name of the element
   *
   * @throws NullPointerException if name is null
   */
  public NaElem(String name) {
    // Starts with empty content rather than null, so a new element counts as empty until text or a
    // child is added.
    this(name, "");
  }

  /**
   * Creates an element with the specified name and text content.
   *
   * @param name the name of the element
   * @param content the text to put in this element
   *
   * @throws NullPointerException if name or content are null
   */
  public NaElem(String name, String content) {
    if( null == name )
      throw new NullPointerException("name cannot be null");
    if( null == content )
      throw new NullPointerException("content cannot be null");

    this.name = name;
    this.content = content;
    this.children = null;
  }

  /**
   *
   * Returns the text content of this element, or an empty string
   * if there is no text content
   *
   * @return  the text content, or an empty string if no text is available
   */
  public String getContent() {
    // content is null whenever children are in use, so callers get "" instead of null.
    if( null == content )
      return "";
    return content;
  }

  /**
   * Sets the text component of this element to the specified value.  Clears out the elements
   * collection.
   *
   * @param content the new text content for the element
   *
   * @throws NullPointerException if content is null
   */
  public void setContent(String content) {
    if( null == content )
      throw new NullPointerException("content cannot be null");
    this.content = content;
    // Dropping the children keeps the rule that text and children never coexist.
    this.children = null;
  }

  /**
   * Returns the number of child elements.
   *
   * @return the number of child elements
   */
  public int numChildren() {
    if( null == children )
      return 0;
    return children.size();
  }

  /**
   *
   * Returns a copy of the list of child elements, or an empty list if no elements are available
   * Modifications to this list do not reflect in the underlying data structures.
   *
   * @return a new copy of the list of child elements here, or an empty list if none are present.
   */
  public List<NaElem> getChildren() {
    if( null == children )
      return new ArrayList<NaElem>();
    // ArrayList.clone is shallow: the list is new, but the children are the same NaElem objects,
    // so changing a child still changes this tree.
    return (List<NaElem>) children.clone();
  }

  /**
   * Appends an element to the list of child elements. Clears out the text content.
   *
   * @param elem elem to be added to the list
   *
   * @throws NullPointerException if elem is null
   */
  public void addChild(NaElem elem) {
    if( null == elem )
      throw new NullPointerException("can't add null child");

    // Content is cleared on every add, including the first, so any earlier text is lost once a
    // child is added.
    content = null;
    if( null == children )
      children = new ArrayList<NaElem>();

    children.add(elem);
  }

  /**
   * Removes the element from the list of child elements.
   * Does nothing if there are no child elements or if the element is not
   * already in the list
   *
   * @param elem element to remove from child list
   *
   * @throws NullPointerException if elem is null
   */
  public void removeChild(NaElem elem) {
    if( null == elem )
      throw new NullPointerException("can't remove null child");

    if( null == children )
      return;

    // NaElem does not override equals, so this removes the first entry that is the same object.
    // Removing the last child leaves an empty list and null content, so isEmpty becomes true.
    children.remove(elem);
  }

  /**
   * Finds the child element with the specified name. If the specified name is
   * not found, it will return <code>null</code>.
   *
   * @param name the name of the element to find.
   *
   * @return the first element with the specified name, or <code>null</code> if the element
   *         does not exist.
   *
   * @throws NullPointerException if name is null
   */
  public NaElem getChild(String name) {
    if( null == name )
      throw new NullPointerException("name cannot be null");

    if( null == children )
      return null;

    // Linear scan; when names repeat, the earliest added child wins.
    for( NaElem elem : children )
      if( elem.name.equals(name) )
        return elem;

    return null;
  }

  /**
   * Returns true if the text is present.
   *
   * @return true if the element has text
   */
  public boolean hasContent() {
    // An empty string counts as no content, so new NaElem("a", "") is empty.
    return null != content && 0 < content.length();
  }

  /**
   * Returns true if elements are present.
   *
   * @return true if the element has elements
   */
  public boolean hasChildren() {
    return 0 != numChildren();
  }

  /**
   * Returns true if neither text nor elements are present.
   *
   * @return true if neither elements nor text are present.
   */
  public boolean isEmpty() {
    return !hasContent() && !hasChildren();
  }

  /**
   * Adds a child to the elements collection with the specified name and
   * text.
   *
   * @param name  the name of the element to add
   * @param content the text value of the new element
   */
  public void createChild(String name, String content) {
    addChild( new NaElem(name, content) );
  }

  private static boolean needsEscape(char c) {
    return escapeChars.get(c);
  }

  /**
   * The first pass looks for any escapable character, so plain strings are appended whole.
   * Example: "a<b" is written as "a&lt;b".
   */
  private static void sgmlAppend(StringBuilder buf, String str) {
    // do we even need to escape it?
    char[] cs = str.toCharArray();
    boolean escape = false;
    for( char c : cs )
      if( needsEscape(c) ) {
        escape = true;
        break;
      }

    if( !escape )
      buf.append(str);
    else
      for( char c : cs )
        if( !needsEscape(c) )
          buf.append(c);
        else
          switch( c ) {
            case '&':
              buf.append("&amp;");
              break;
            case '<':
              buf.append("&lt;");
              break;
            case '>':
              buf.append("&gt;");
              break;
            case '\'':
              buf.append("&apos;");
              break;
            case '"':
              buf.append("&quot;");
              break;
            default:
              // Unreachable while escapeChars and the cases above match.
              throw new AssertionError(String.format(
                  "Can't find escape code for char: '%c' (0x%04X)", c, (int) c
              ));
          }
  }

  /**
   * Depth is 0 at the root. With pretty set, each nested element starts on a new line with one tab
   * per level: <a><b>x</b></a> becomes "<a>\n\t<b>x</b>\n</a>". Children of an element at maxDepth
   * are replaced by "...".
   */
  private void buildXml(StringBuilder buf, boolean pretty, final int depth, final int maxDepth) {
    if( pretty && 0 < depth ) {
      buf.append('\n');
      for( int i = 0; i < depth; i++ )
        buf.append('\t');
    }

    buf.append('<').append(name);
    // Elements with neither text nor children are written self-closing, e.g. <a/>.
    if( isEmpty() ) {
      buf.append("/>");
      return;
    }
    buf.append('>');

    // Text takes precedence. In the else branch children is non-null, because isEmpty was false
    // and there is no text.
    if( hasContent() )
      sgmlAppend(buf, content);
    else if( depth < maxDepth ) {
      for( NaElem elem : children )
        elem.buildXml(buf, pretty, depth + 1, maxDepth);

      // The closing tag gets its own line only after children, so text elements stay on one line.
      if( pretty ) {
        buf.append('\n');
        for( int i = 0; i < depth; i++ )
          buf.append('\t');
      }
    }
    else
      buf.append("...");

    buf.append("</").append(name).append('>');
  }

  /**
   * Retrieve the XML formatted version of the contents of this element.
   *
   * @return XML formatted contents of this element
   * @param pretty whether to indent child elements on new lines
   */
  public String getXml(boolean pretty) {
    StringBuilder buf = new StringBuilder();
    // With Integer.MAX_VALUE as the limit, the whole tree is written and "..." does not appear.
    buildXml(buf, pretty, 0, Integer.MAX_VALUE);
    return buf.toString();
  }

  /**
   * lookup method for the contents
   * @param name the name of the child element
   * @return the content of that name, or null if there is no such child
   */
  public String getChildContent(String name) {
    NaElem child = getChild(name);
    // null only when the child is missing. A child that holds only children yields "".
    return null == child ? null : child.getContent();
  }

  /**
   * Convenience method. Equivalent to <code>this.addChild( new NaElem( name, content ) )</code>
   *
   * @param name the name of the element to add
   * @param content the text value of the new element
   */
  public void addNewChild( String name, String content ) {
    addChild( new NaElem( name, content ) );
  }
}

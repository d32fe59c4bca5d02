/*
 * Element that also stores the attribute map given at construction; getAttr looks up a value by
 * attribute name, giving null when absent.
 */
package com.soltevo.rre.zapisdk;

import java.util.HashMap;

class NaElemWithAttrs extends NaElem {
  private static final long serialVersionUID = 1484509852662638238L;
  private final HashMap<String, String> attrs;

  NaElemWithAttrs( String name, HashMap<String, String> attrs ) {
    super( name );
    this.attrs = attrs;
  }

  String getAttr( String attr ) {
    return attrs.get( attr );
  }
}

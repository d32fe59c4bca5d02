/*
 * Stand-in (stubs/) for the InvalidFormatException of the customised Simple XML build that the
 * configuration code was written against: the served 2.7.1 class, thrown where a value can't be
 * transformed, with the members that Configuration.readConfig calls. It must stand before
 * simple-xml on the classpath. The served transforms pass the value alone, so the values they
 * don't pass are null, and the line -1.
 */
package org.simpleframework.xml.transform;

import org.simpleframework.xml.core.ExceptionArguments;

public class InvalidFormatException extends TransformException {

   private static final long serialVersionUID = 1L;

   private final transient ExceptionArguments args;

   public InvalidFormatException(String text, Object... list) {
      super(text, list);
      args = new ExceptionArguments(list);
   }

   public InvalidFormatException(Throwable cause, String text, Object... list) {
      super(cause, text, list);
      args = new ExceptionArguments(list);
   }

   public String getType() {
      Class<?> type = args.find(Class.class);
      return type == null ? null : type.getSimpleName();
   }

   public String getValue() {
      return args.find(String.class);
   }

   public String getElement() {
      return null;
   }

   public int getLineNo() {
      return args.getLineNo();
   }
}

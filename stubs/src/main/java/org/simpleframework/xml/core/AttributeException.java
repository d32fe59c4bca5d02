/*
 * Stand-in (stubs/) for the AttributeException of the customised Simple XML build that the
 * configuration code was written against: the served 2.7.1 class, thrown where an attribute does not fit the class,
 * with the members that Configuration.readConfig calls. It must stand before simple-xml on the
 * classpath.
 */
package org.simpleframework.xml.core;

public class AttributeException extends PersistenceException {

   private static final long serialVersionUID = 1L;

   private final transient ExceptionArguments args;

   public AttributeException(String text, Object... list) {
      super(text, list);
      args = new ExceptionArguments(list);
   }

   public AttributeException(Throwable cause, String text, Object... list) {
      super(cause, text, list);
      args = new ExceptionArguments(list);
   }

   public String getName() {
      return args.getName();
   }

   public String getParent() {
      return args.getParent();
   }

   public int getLineNo() {
      return args.getLineNo();
   }
}

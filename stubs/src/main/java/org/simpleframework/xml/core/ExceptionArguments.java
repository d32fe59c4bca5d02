/*
 * Stand-in (stubs/): part of the replacement for the customised Simple XML build's exceptions.
 * Reads the values that they report from the arguments that the served Simple XML 2.7.1 passes
 * when it throws them: the label or name, the class being read and the Position of the node.
 */
package org.simpleframework.xml.core;

import org.simpleframework.xml.stream.Position;

public final class ExceptionArguments {

   private final Object[] list;

   public ExceptionArguments(Object[] list) {
      this.list = list;
   }

   /**
    * The first argument of the given kind, or null when there is none.
    */
   public <T> T find(Class<T> kind) {
      for (Object arg : list) {
         if (kind.isInstance(arg)) {
            return kind.cast(arg);
         }
      }
      return null;
   }

   /**
    * The name of the label, or else the first name passed as text.
    */
   String getName() {
      Label label = find(Label.class);
      if (label == null) {
         return find(String.class);
      }
      try {
         return label.getName();
      } catch (Exception e) {
         return label.toString();
      }
   }

   boolean isAttribute() {
      Label label = find(Label.class);
      return label != null && label.isAttribute();
   }

   /**
    * The element name of the class being read, as Simple XML names it.
    */
   String getParent() {
      Class<?> type = find(Class.class);
      if (type == null) {
         return null;
      }
      try {
         return new Support().getName(type);
      } catch (Exception e) {
         return type.getSimpleName();
      }
   }

   public int getLineNo() {
      Position line = find(Position.class);
      return line == null ? -1 : line.getLine();
   }
}

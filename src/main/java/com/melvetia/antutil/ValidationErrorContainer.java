/*
 * Collects validation messages in a build exception. Callers fill it with add and raise it with
 * throwIfErrors after all checks, so every problem surfaces together. getMessage joins the
 * messages with newlines in place of the fixed superclass text, and toString returns the same
 * text, or "" when there are none.
 */
package com.melvetia.antutil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.tools.ant.BuildException;

public class ValidationErrorContainer extends BuildException {

   private static final long serialVersionUID = -1105060787488259519L;
   private final List<String> errors = new ArrayList<String>();

   public ValidationErrorContainer() {
      super("Validation error(s)");
   }

   public ValidationErrorContainer(String error) {
      super("Validation error(s)");
      add(error);
   }

   public void add(String error) {
      errors.add(error);
   }

   public Collection<String> getErrors() {
      return errors;
   }

   public boolean isEmpty() {
      return errors.size() == 0;
   }

   /**
    * Throws this same instance, so every message added before the throw is in it; does nothing
    * when none were added.
    */
   public void throwIfErrors() throws ValidationErrorContainer {
      if (errors.size() > 0) {
         throw this;
      }
   }

   @Override
   public String getMessage() {
      return errorsToString();
   }

   @Override
   public String toString() {
      String text = "";
      if (errors.size() > 0) {
         text = getMessage();
      }
      return text;
   }

   private String errorsToString() {
      StringBuilder errorText = new StringBuilder();
      for (String error : this.errors) {
         if (errorText.length() > 0) {
            errorText.append("\n");
         }
         errorText.append(error);
      }
      return errorText.toString();
   }

}

/*
 * Identifies an object by a class and a name, either of which may be null to mean unset. A
 * "class:name" string from toClassObjectStr drives equality, hashing and display, while ordering
 * compares name first, then class, with empty values first. Objects convert to an XML object
 * element and to JSON. objectMatchesFilter tests an object against another DPObject whose class
 * and name act as regular expressions, which is how ALL_OBJECTS matches everything.
 */
package com.melvetia.dpbuddy;

import com.google.gson.JsonObject;
import com.melvetia.dpbuddy.status.ObjectStatus;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jdom2.Element;

public class DPObject implements Comparable<DPObject> {

   /**
    * Class ".*" matches any class in objectMatchesFilter, and the null name matches any name.
    */
   public static final DPObject ALL_OBJECTS = new DPObject(".*", null);

   private String clazz;
   private String name;

   public DPObject() {
      // Leave everything null unless set by user
   }

   public DPObject(String clazz, String name) {
      setClass(clazz);
      setName(name);
   }

   public DPObject(DPObject dpObject) {
      this(dpObject.getClazz(), dpObject.getName());
   }

   public DPObject(ObjectStatus objectStatus) {
      this(objectStatus.getClazz(), objectStatus.getName());
   }

   public DPObject(Pair<String, String> objectTuple) {
      this(objectTuple.getKey(), objectTuple.getValue());
   }

   /**
    * Takes the element name as the class and its name attribute as the name, bypassing the
    * setters' blank-to-null rule, so an empty name attribute stays empty.
    */
   public DPObject(Element dpObjectElt) {
      this.clazz = dpObjectElt.getName();
      this.name = dpObjectElt.getAttributeValue("name");
   }

   /**
    * @return the clazz
    */
   public String getClazz() {
      return clazz;
   }

   /**
    * @param clazz
    *           the clazz to set
    */
   public void setClass(String clazz) {
      // Blank input, including whitespace only, is stored as null so later null checks treat it as
      // unset.
      this.clazz = (StringUtils.isNotBlank(clazz)) ? clazz : null;
   }

   /**
    * @return the name
    */
   public String getName() {
      return name;
   }

   /**
    * @param name
    *           the name to set
    */
   public void setName(String name) {
      this.name = (StringUtils.isNotBlank(name)) ? name : null;
   }

   /**
    * True only when class and name are both null or empty.
    */
   public boolean isEmpty() {
      return StringUtils.isAllEmpty(getClazz(), getName());
   }

   /**
    * Example: class "XMLManager" and name "default" give "XMLManager:default". With no class the
    * result is "default", with no name "XMLManager", and with neither "". The colon appears only
    * when both parts are present.
    */
   public String toClassObjectStr() {
      StringBuilder str = new StringBuilder();
      if (StringUtils.isNotBlank(clazz)) {
         str.append(clazz);
      }
      if (StringUtils.isNotBlank(name)) {
         if (str.length() > 0) {
            str.append(':');
         }
         str.append(name);
      }
      return str.toString();
   }

   @Override
   public String toString() {
      return toClassObjectStr();
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof DPObject)) {
         return false;
      }
      DPObject otherDPObject = (DPObject) obj;
      // Equality rests on the combined string, the same string hashCode hashes.
      return toClassObjectStr().equals(otherDPObject.toClassObjectStr());
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int hash = 1;
      hash = prime * hash + toClassObjectStr().hashCode();
      return hash;
   }

   public static String objectListToString(Iterable<? extends DPObject> dpObjects) {
      StringBuilder buf = new StringBuilder();
      for (DPObject dpObject : dpObjects) {
         if (buf.length() > 0) {
            buf.append(", ");
         }
         buf.append(dpObject.toClassObjectStr());
      }

      return buf.toString();
   }

   public static boolean objectMatchesFilter(final DPObject dpObject, final DPObject filter) {
      // The class pattern is matched case-insensitively and the name pattern case-sensitively,
      // each against the whole value as String.matches requires; a null filter part matches
      // anything. Example: filter class "xml.*" matches "XMLManager".
      return ((filter.getClazz() == null || dpObject.getClazz().matches("(?i)" + filter.getClazz())) && (filter
            .getName() == null || dpObject.getName().matches(filter.getName())));
   }

   /**
    * Attributes are written only for non-null parts, on an element with no namespace.
    */
   public Element toXML() {
      Element elt = new Element("object");
      if (this.clazz != null) {
         elt.setAttribute("class", this.clazz);
      }
      if (this.name != null) {
         elt.setAttribute("name", this.name);
      }
      return elt;
   }

   /**
    * True for "default" in any case or any name starting with "__default" in any case; false for a
    * null name.
    */
   public boolean isDefaultName() {
      return StringUtils.equalsIgnoreCase(name, "default")
         || StringUtils.startsWithIgnoreCase(name, "__default");
   }

   public JsonObject toJson() {
      JsonObject jsonObj = new JsonObject();
      populateJson(jsonObj);
      return jsonObj;
   }

   public void populateJson(JsonObject jsonObj) {
      if (this.clazz != null) {
         jsonObj.addProperty("class", this.clazz);
      }
      if (this.name != null) {
         // The name goes under the "object" key, not "name".
         jsonObj.addProperty("object", this.name);
      }
   }

   @Override
   public int compareTo(DPObject anotherDpObject) {
      int cmp = 0;
      cmp = compareWithNulls(name, anotherDpObject.getName());
      if (cmp == 0) {
         cmp = compareWithNulls(clazz, anotherDpObject.getClazz());
      }
      return cmp;
   }

   // Empty or null strings sort before non-empty ones
   private int compareWithNulls(String s1, String s2) {
      int cmp = 0;

      if (isStringEmpty(s1)) {
         if (isStringEmpty(s2)) {
            cmp = 0;
         }
         else {
            cmp = -1;
         }
      }
      else if (isStringEmpty(s2)) {
         cmp = 1;
      }
      else {
         cmp = s1.compareTo(s2);
      }

      return cmp;
   }

   private boolean isStringEmpty(String str) {
      return (str == null || str.isEmpty());
   }

   /**
    * Orders object elements as compareTo does, by name attribute and then element name, by
    * wrapping each element in a DPObject.
    */
   public static class DpObjectElementComparator implements Comparator<Element> {

      public DpObjectElementComparator() {
         super();
      }

      @Override
      public int compare(Element dpObjElt1, Element dpObjElt2) {
         DPObject dpObj1 = new DPObject(dpObjElt1);
         DPObject dpObj2 = new DPObject(dpObjElt2);

         return dpObj1.compareTo(dpObj2);
      }
   }

}

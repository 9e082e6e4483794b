/*
 * Holds one property as a name and an arbitrary value, optionally tagged with the location it came
 * from. Instances are built either from a map entry or from a 'name=value' string, and toString
 * prints them back in that form.
 */
package com.melvetia.propmanagement;

import java.util.Map;

public class Prop {
    
    private String name;
    private Object value;
    
    private PropSourceLocation location;
    
    /**
     * creates single Prop. Key must exist in source map
     */
    public static Prop createFromSource(Map<Object,Object> source, String key) {
        Object val = source.get(key);
        // A key mapped to null is rejected just like an absent key.
        if(val==null) {
            throw new IllegalArgumentException("Key "+key +" must exist in map "+source);
        }
        return new Prop(key, val);
    }
    
    public static Prop createFromString(String propStr) {
        String[] reStr = propStr.split("=");
        // Exactly one '=' with a non-empty value is needed. 'a=b=c' splits into three parts, and
        // 'a=' yields one because split drops trailing empty strings, so both throw.
        if(reStr.length!=2){
            throw new ValidationException("Expected property in 'name=value' format. You provided: '%s'", propStr);
        }
        Prop prop = new Prop(reStr[0].trim(), reStr[1].trim());
        return prop;
    }


    public Prop(String name, Object value){
        this.name=name;
        this.value=value;
    }
    
    public Prop(String name, Object value, PropSourceLocation location) {
        this(name,value);
        this.location=location;
    }
    
    public PropSourceLocation getLocation() {
        return location;
    }


    public String getName() {
        return name;
    }
    
    public Object getValue() {
        return value;
    }
    
    @Override
    public String toString() {
        return name+"="+value;
    }
}

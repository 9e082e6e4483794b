/*
 * Lists the three kinds of XPath transform action: update, delete and add.
 */
package com.melvetia.dpbuddy.xmltransform;

public enum XPathTransformActionType {
    
    UPDATE, DELETE, ADD; 

}

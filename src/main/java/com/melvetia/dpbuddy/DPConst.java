/*
 * Holds the management schema namespace URI, its JDOM Namespace built from that URI, and the "dp"
 * prefix for XML.
 */
package com.melvetia.dpbuddy;

import org.jdom2.Namespace;

public class DPConst {
    public final static String DP_NS = "http://www.datapower.com/schemas/management";
    public final static Namespace DP_JDOM_NS = Namespace.getNamespace(DP_NS);
    public final static String DP_NAMESPACE_PREFIX = "dp";


}

// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.crypto.privatekey;

/** PBE algorithm for PKCS#8 encryption; the project only ever passes null. */
public enum Pkcs8PbeType {
}

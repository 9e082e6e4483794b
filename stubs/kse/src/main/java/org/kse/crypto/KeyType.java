// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.crypto;

public enum KeyType {
    SYMMETRIC, ASYMMETRIC
}

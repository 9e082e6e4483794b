// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.crypto;

public class KeyInfo {
    private final KeyType keyType;
    private final String algorithm;
    private final Integer size;

    public KeyInfo(KeyType keyType, String algorithm, Integer size) {
        this.keyType = keyType;
        this.algorithm = algorithm;
        this.size = size;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /** Key size in bits, or null when unknown. */
    public Integer getSize() {
        return size;
    }
}

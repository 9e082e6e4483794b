// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.crypto;

public class Password {
    private final char[] password;

    public Password(char[] password) {
        this.password = password;
    }

    public char[] toCharArray() {
        return password;
    }

    public boolean isNulled() {
        return password == null;
    }
}

package com.melvetia.secshared.filescanner;

import com.melvetia.util.GlobUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.io.FilenameUtils;
import org.kse.crypto.Password;

/**
 * Names are glob patterns. Re-adding a name replaces its map entry, but the list keeps both
 * entries.
 */
@Data
@Accessors(fluent = true, chain=true)
public class CryptoPasswordHolder {

    private List<CryptoPassword> passwords = new ArrayList<>();
    private Map<String, CryptoPassword> passwordByName = new LinkedHashMap<>();

    public CryptoPasswordHolder add(String name, String password) {
        CryptoPassword cp = new CryptoPassword(name, password);
        passwords.add(cp);
        passwordByName.put(name, cp);
        return this;
    }

    /**
     * Passwords are indexed by name patterns. The file name is tried first, then its base name.
     */
    public String passwordForFile(File file) {
        // Example: for "app.p12", "app.p12" is tried before "app".
        String pwd = passwordForName(file.getName());
        if (pwd == null) {
            pwd = passwordForName(FilenameUtils.getBaseName(file.getName()));
        }
        // no pattern matched either name
        if (pwd == null) {
            return null;
        }
        return pwd;
    }

    public Password ksePasswordForFile(File file) {
        return toKsePassword(passwordForFile(file));
    }

    /**
     * Returns the password of the first name pattern that matches the given name, or null if none matches.
     */
    public String passwordForName(String name) {
        // Patterns are iterated in the order they were first added. When several patterns match,
        // the password of the earliest-added pattern is returned.
        for (String keyPattern: passwordByName.keySet()) {
            if (GlobUtils.matchesOneOfPatterns(name, Collections.singleton(keyPattern))) {
                CryptoPassword pwd = passwordByName.get(keyPattern);
                return pwd.password();
            }
        }

        return null;
    }

    public static Password toKsePassword(String s) {
        // No matching pattern and an empty password both produce an empty Password, so callers
        // cannot tell them apart.
        if (s == null) {
            return new Password(new char[0]);
        } else {
            return new Password(s.toCharArray());
        }
    }

    public static Password blankPassword() {
        return new Password(new char[0]);
    }


}

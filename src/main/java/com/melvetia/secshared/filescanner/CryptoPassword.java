package com.melvetia.secshared.filescanner;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A password for the files whose names match the glob pattern in name.
 */
@Data
@AllArgsConstructor
@Accessors(fluent = true, chain=true)
public class CryptoPassword {
    private String name;
    private String password;
}

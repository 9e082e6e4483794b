/*
 * Lombok data holder describing where a secret or certificate lives, such as a file, an endpoint
 * or a named object with host, environment and tags.
 */
package com.melvetia.secshared.location;

import java.io.File;
import java.net.URL;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

import org.kse.crypto.filetype.CryptoFileType;

@Data
@Accessors(fluent = true, chain=true)
public class Location {
    private CryptoFileType fileType;
    private File file;
    private URL endpoint;
    private String dpDomain;
    private String host;
    private String name;
    private String objectType;
    private String objectName;
    private String environment;
    private Set<String> tags;
    private boolean isMaster;
    private LocationType locationType;

    public String locationAsString() {
        return null;    
    }
}

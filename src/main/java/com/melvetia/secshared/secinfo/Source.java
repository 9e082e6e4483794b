package com.melvetia.secshared.secinfo;

import com.melvetia.secshared.cert.HostPort;

import java.io.File;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Where crypto items were read from: a file or an endpoint.
 */
@Data
@Accessors(fluent = true, chain=true)
public class Source {
    private File file;
    private HostPort hostPort;

    public Source(File file) {
        this.file = file;
    }

    public Source(HostPort hostPort) {
        this.hostPort = hostPort;
    }
}

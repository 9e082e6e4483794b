package com.melvetia.dpbuddy.filemanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import com.sun.net.httpserver.HttpServer;

import dpstandin.DeviceState;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class FileManagementTest extends StandInTest {
    /**
     * Holds every byte value from 0 to 255 once, so a transfer that changes any byte, for example
     * through text decoding, fails assertArrayEquals.
     */
    private static final byte[] BINARY = new byte[256];

    static {
        for (int i = 0; i < BINARY.length; i++) {
            BINARY[i] = (byte) i;
        }
    }

    /**
     * The run's own toString becomes the assertion message, so a nonzero exit shows what the run
     * produced.
     */
    private static void ok(CliRun run) {
        assertEquals(run.toString(), 0, run.exitCode);
    }

    @Test
    public void copyUploadsTheTreeAndCleansTheTargetDirectories() throws Exception {
        // writeFile returns the written file, so its parent is the tree directory that holds
        // a.xml.
        File tree = writeFile("tree/a.xml", "<a/>").getParentFile();
        new File(tree, "sub/deep").mkdirs();
        Files.write(new File(tree, "sub/deep/b.bin").toPath(), BINARY);
        writeFile("tree/sub/skip.tmp", "x");
        // stale.txt has no counterpart in the local tree, so it can only disappear if
        // -cleanDirectories empties local:/app before the upload.
        state().putFile(DOMAIN, "local:///app/stale.txt", new byte[1], 0);
        state().putObject(DOMAIN, "XMLManager", "default");

        ok(run("copy", "-dir", tree.getPath(), "-includes", "**/*", "-excludes", "**/*.tmp", "-toDir", "local:///app",
            "-cleanDirectories", "-flushCache"));

        List<String> files = state().files(DOMAIN);
        assertTrue(files.toString(), files.contains("local:/app/a.xml"));
        // Comparing the bytes of a file two levels deep shows that both the nested directories
        // were created and the binary content arrived unchanged.
        assertArrayEquals(BINARY, state().file(DOMAIN, "local:/app/sub/deep/b.bin"));
        assertFalse(files.toString(), files.contains("local:/app/sub/skip.tmp"));
        assertFalse(files.toString(), files.contains("local:/app/stale.txt"));
    }

    @Test
    public void downloadBringsTheFilesBackWithTheirTimestamps() throws Exception {
        // The value is a whole number of seconds (a multiple of 1000 ms), so a file system that
        // stores only seconds can still make lastModified equal it exactly.
        long modified = 1_500_000_000_000L;
        state().putFile(DOMAIN, "local:///down/x.bin", BINARY, modified);
        state().putFile(DOMAIN, "local:///down/sub/y.txt", "y".getBytes(StandardCharsets.UTF_8), modified);
        File toDir = new File(tmp.getRoot(), "downloaded");

        // -include is a regular expression over one-slash paths, and each file keeps its path
        // below the store, so local:/down/x.bin lands at toDir/down/x.bin.
        ok(run("download", "-include", "local:/down/.*", "-toDir", toDir.getPath()));

        File x = new File(toDir, "down/x.bin");
        assertArrayEquals(BINARY, Files.readAllBytes(x.toPath()));
        assertEquals(modified, x.lastModified());
        assertEquals("y", Files.readString(new File(toDir, "down/sub/y.txt").toPath()));
    }

    @Test
    public void downloadFileSavesOneFile() throws Exception {
        state().putFile(DOMAIN, "local:///one/z.bin", BINARY, 0);
        File to = new File(tmp.getRoot(), "z-copy.bin");

        ok(run("downloadFile", "-file", "local:///one/z.bin", "-to", to.getPath()));

        assertArrayEquals(BINARY, Files.readAllBytes(to.toPath()));
        File missing = new File(tmp.getRoot(), "missing.bin");
        assertEquals(12, run("downloadFile", "-file", "local:/one/missing.bin", "-to", missing.getPath()).exitCode);
        assertFalse(missing.exists());
    }

    @Test
    public void deleteRemovesTheMatchingFiles() {
        state().putFile(DOMAIN, "local:///del/gone.xml", new byte[1], 0);
        state().putFile(DOMAIN, "local:///del/kept.txt", new byte[1], 0);

        // The escaped dot limits the match to names ending in .xml, so kept.txt must survive.
        ok(run("delete", "-include", "local:/del/.*\\.xml"));

        assertNull(state().file(DOMAIN, "local:/del/gone.xml"));
        assertTrue(state().files(DOMAIN).contains("local:/del/kept.txt"));
    }

    @Test
    public void nothingMatchingFailsWhenAMatchIsRequired() {
        // When no file matches, both delete and download fail with 12 instead of succeeding with
        // nothing done.
        assertEquals(12, run("delete", "-include", "local:/nothing/.*").exitCode);
        assertEquals(12, run("download", "-include", "local:/nothing/.*", "-toDir", tmp.getRoot().getPath()).exitCode);
    }

    @Test
    public void mkdirThenRmdir() {
        // mkdir creates both levels in one call, and the file put inside afterwards means rmdir
        // has to remove a directory that is not empty.
        ok(run("mkdir", "-dir", "local:///made/inner"));
        state().putFile(DOMAIN, "local:///made/inner/f.txt", new byte[1], 0);

        ok(run("rmdir", "-dir", "local:/made"));

        assertTrue(state().files(DOMAIN).stream().noneMatch(f -> f.startsWith("local:/made")));
    }

    @Test
    public void rmdirOfAMissingDirectoryFailsUnlessTold() {
        // A missing directory fails by default, and -failOnError false turns the same call into a
        // success.
        assertEquals(12, run("rmdir", "-dir", "local:/missing").exitCode);
        ok(run("rmdir", "-dir", "local:/missing", "-failOnError", "false"));
    }

    @Test
    public void remoteCopyFetchesTheUrlIntoTheStore() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/remote.bin", exchange -> {
            exchange.sendResponseHeaders(200, BINARY.length);
            exchange.getResponseBody().write(BINARY);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/files/remote.bin";
            // With no target given, the download is stored in local:/ under the URL's file name,
            // remote.bin.
            ok(run("remoteCopy", "-fromUrl", url));
            assertArrayEquals(BINARY, state().file(DOMAIN, "local:/remote.bin"));
            // Overwrites the downloaded copy with a single byte so the next run meets an existing
            // file.
            state().putFile(DOMAIN, "local:/remote.bin", new byte[1], 0);
            // With -force false an existing target makes remoteCopy fail with 12.
            assertEquals(12, run("remoteCopy", "-fromUrl", url, "-force", "false").exitCode);
        } finally {
            server.stop(0);
        }
        // The one-byte content left after the refused run shows that the existing file was not
        // replaced.
        assertArrayEquals(new byte[1], state().file(DOMAIN, "local:/remote.bin"));
    }

    @Test
    public void copyOfABareFileNameUploadsIt() throws Exception {
        // A bare relative name has no parent directory (getParentFile returns null), which is the
        // case this test covers.
        File bare = new File("copy-bare-name.xml"); // in the working directory
        Files.write(bare.toPath(), "<d/>".getBytes(StandardCharsets.UTF_8));
        try {
            ok(run("copy", "-file", bare.getPath(), "-toDir", "local:/one"));
        } finally {
            // Deleted in finally, so a failing run still leaves no file behind in the working
            // directory.
            bare.delete();
        }
        assertTrue(state().files(DOMAIN).contains("local:/one/copy-bare-name.xml"));
    }

    @Test
    public void copyAuditsTheUploadedPaths() throws Exception {
        // The tree root is the directory two levels above app.properties, so an upload that keeps
        // paths writes conf/app.properties.
        File tree = writeFile("audited/conf/app.properties", "a=1").getParentFile().getParentFile();
        File local = new File(tmp.getRoot(), "copy-audit.xml");
        String settings = settingsWith("dp.audit=true\ndp.audit.local.file=" + local.getPath()).getPath();

        ok(CliRun.licensed("copy", "-dir", tree.getPath(), "-toDir", "local:/app", "-configFile", settings));
        // -flatten drops the conf subdirectory, so the file is expected at
        // store:/flat/app.properties.
        ok(CliRun.licensed("copy", "-dir", tree.getPath(), "-toDir", "store:/flat", "-flatten", "-configFile", settings));

        String audit = Files.readString(local.toPath());
        assertTrue(audit, audit.contains("local:/app/conf/app.properties") && audit.contains("store:/flat/app.properties"));
        // Rejects audit paths in which the conf segment is doubled, or kept under the flattened
        // target.
        assertFalse(audit, audit.contains("conf/conf") || audit.contains("flat/conf"));
    }

    @Test
    public void copyToSeveralDomainsUploadsEachFileOncePerDomain() throws Exception {
        // cp1 and cp2 are created as Domain objects in the default domain, so -domains can name
        // them.
        state().putObject(DeviceState.DEFAULT, "Domain", "cp1");
        state().putObject(DeviceState.DEFAULT, "Domain", "cp2");
        File tree = writeFile("once/a.xml", "<a/>").getParentFile();

        CliRun run = run("copy", "-dir", tree.getPath(), "-toDir", "local:/once", "-domains", "cp1,cp2");

        ok(run);
        // With a single local file, a report of two copied files would mean one domain received it
        // twice rather than once per domain.
        assertFalse(run.output, run.output.contains("Copied 2 file(s)"));
        assertTrue(state().files("cp2").contains("local:/once/a.xml"));
    }
}

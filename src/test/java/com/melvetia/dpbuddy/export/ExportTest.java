/*
 * Round-trips the export command. Objects exported to an XML or ZIP file are deleted or
 * overwritten in the device and then restored with import. The XML test also checks object
 * selection, sorting, and that export details are left out. The ZIP test checks that a file
 * referenced by an object comes back with its original bytes.
 */
package com.melvetia.dpbuddy.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ExportTest extends StandInTest {

    @Test
    public void exportedXmlReimports() throws Exception {
        state().putObject(DOMAIN, "<XMLManager name=\"exp-b\"><CacheSize>7</CacheSize></XMLManager>");
        state().putObject(DOMAIN, "XMLManager", "exp-a");
        state().putObject(DOMAIN, "XMLManager", "other");
        File file = new File(tmp.getRoot(), "exp.xml");
        // -objects selects only exp-.*, so other stays out, and -sortObjects puts exp-a before
        // exp-b even though exp-b was added first.
        CliRun run = run("export", "-file", file.getPath(), "-objects", "XMLManager:exp-.*", "-sortObjects");
        assertEquals(run.toString(), 0, run.exitCode);
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertFalse(xml, xml.contains("export-details") || xml.contains("other"));
        assertTrue(xml, xml.indexOf("exp-a") < xml.indexOf("exp-b"));

        // The exit code of this delete is not checked; the null check below is what shows exp-b is
        // gone.
        run("delConfig", "-objects", "XMLManager:exp-.*");
        assertNull(state().objectXml(DOMAIN, "XMLManager", "exp-b"));
        run = run("import", "-file", file.getPath());
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(state().objectXml(DOMAIN, "XMLManager", "exp-b").contains("<CacheSize>7</CacheSize>"));
        assertTrue(state().objects(DOMAIN).contains("XMLManager:exp-a"));
    }

    @Test
    public void exportedZipWithFilesReimports() throws Exception {
        byte[] xsl = "<xsl:stylesheet/>".getBytes(StandardCharsets.UTF_8);
        state().putFile(DOMAIN, "local:///zip/a.xsl", xsl, 0);
        state().putObject(DOMAIN, "<StylePolicy name=\"zip-sp\"><Stylesheet>local:///zip/a.xsl</Stylesheet></StylePolicy>");
        File file = new File(tmp.getRoot(), "exp.zip");
        // -allFiles true puts local files into the ZIP, so a.xsl travels with the StylePolicy.
        CliRun run = run("export", "-file", file.getPath(), "-class", "StylePolicy", "-allFiles", "true");
        assertEquals(run.toString(), 0, run.exitCode);

        run("delConfig", "-objects", "StylePolicy:zip-sp");
        // The file is emptied rather than removed, so the final byte comparison shows that import
        // wrote the exported contents back.
        state().putFile(DOMAIN, "local:///zip/a.xsl", new byte[0], 0);
        run = run("import", "-file", file.getPath());
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(state().objects(DOMAIN).contains("StylePolicy:zip-sp"));
        assertArrayEquals(xsl, state().file(DOMAIN, "local:///zip/a.xsl"));
    }
}

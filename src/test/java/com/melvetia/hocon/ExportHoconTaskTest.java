/*
 * Runs exportConf on a HOCON file and checks that each leaf value becomes one export line in a
 * file whose path is itself resolved from the config. Keys are joined with underscores, so
 * app.name becomes app_name, and a list is written as a single quoted value.
 */
package com.melvetia.hocon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.cli.CliRun;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportHoconTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exportsEachLeafAsALineToAFileNamedFromTheConfig() throws Exception {
        File conf = tmp.newFile("export.conf");
        // The config holds 4 leaves under dp, 2 under app and out.dir, 7 in all; the ports list
        // counts as one leaf.
        Files.writeString(conf.toPath(), "dp { url = \"http://localhost:5550\", username = admin, password = pw, domain = dev }\n"
            + "app { name = orders, ports = [80, 443] }\nout.dir = \"" + tmp.getRoot() + "\"\n");
        // no request reaches the device
        CliRun run = CliRun.licensed("exportConf", "-file", "${out.dir}/vars.sh", "-configFile", conf.getAbsolutePath());
        assertEquals(run.toString(), 0, run.exitCode);
        List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "vars.sh").toPath());
        assertTrue(lines.toString(), lines.contains("export app_name=\"orders\""));
        assertTrue(lines.toString(), lines.contains("export app_ports=\"[80, 443]\""));
        assertTrue(lines.toString(), lines.contains("export dp_domain=\"dev\""));
        // 4 + 2 + 1 = 7 lines, one per leaf and no more.
        assertEquals(lines.toString(), 7, lines.size());
    }
}

/*
 * Tests of backup, restore, secure backup and secure restore against the device. The round-trip
 * tests put an XMLManager "mgr" with one CacheSize, back it up, change the value, restore, and
 * read the value back through manager(). runWithoutDomain gives a command the url, user and
 * password but an empty settings file, so no domain is set; exportXml reads the export.xml entry
 * out of a backup zip.
 */
package com.melvetia.dpbuddy.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import dpstandin.DeviceState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.Test;

public class BackupRestoreTest extends StandInTest {

    /**
     * The zip is closed by try-with-resources after the entry is read whole as UTF-8.
     */
    private static String exportXml(File zip) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            return new String(z.getInputStream(z.getEntry("export.xml")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs with the stand-in's url, user and password but no domain. */
    private static CliRun runWithoutDomain(String... args) throws Exception {
        // The array is eight longer than args; arraycopy fills those last slots, so for 3 args the
        // length is 11 and the extra arguments sit at indexes 3 to 10.
        String[] all = Arrays.copyOf(args, args.length + 8);
        // The empty settings file takes the place of the class settings, which would otherwise set
        // the domain.
        System.arraycopy(new String[] {"-url", url(), "-user", USER, "-password", PASSWORD, "-configFile",
            writeFile("no-domain.properties", "").getAbsolutePath()}, 0, all, args.length, 8);
        return CliRun.licensed(all);
    }

    /**
     * The XML the device now holds for "mgr" in the class domain.
     */
    private static String manager() {
        return state().objectXml(DOMAIN, "XMLManager", "mgr");
    }

    @Test
    public void backupIsRestoredIntoChangedDevice() throws Exception {
        state().putObject(DOMAIN, "<XMLManager name=\"mgr\"><CacheSize>256</CacheSize></XMLManager>");
        // A fresh folder, so listFiles below sees only what the backup wrote.
        File dir = tmp.newFolder();
        // With -appendTimestamp the file name gets a timestamp suffix, checked below as "dev_",
        // eight digits, "_", six digits, ".zip".
        CliRun backup = run("backup", "-file", new File(dir, "dev.zip").getPath(), "-appendTimestamp", "true");
        assertEquals(backup.toString(), 0, backup.exitCode);
        File[] written = dir.listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].getName(), written[0].getName().matches("dev_\\d{8}_\\d{6}\\.zip"));
        assertTrue(exportXml(written[0]).contains("<XMLManager name=\"mgr\"><CacheSize>256</CacheSize>"));

        // A different value, so the restore can be seen replacing it.
        state().putObject(DOMAIN, "<XMLManager name=\"mgr\"><CacheSize>1</CacheSize></XMLManager>");
        CliRun restore = run("restore", "-file", written[0].getPath());
        assertEquals(restore.toString(), 0, restore.exitCode);
        assertTrue(manager(), manager().contains("<CacheSize>256</CacheSize>"));
    }

    @Test
    public void backupWithoutDomainBacksUpDefault() throws Exception {
        File zip = new File(tmp.getRoot(), "default.zip");
        CliRun run = runWithoutDomain("backup", "-file", zip.getPath());
        assertEquals(run.toString(), 0, run.exitCode);
        // With no domain given, the backup exports the "default" domain.
        assertTrue(exportXml(zip).contains("<domain name=\"default\">"));
    }

    @Test
    public void backupConfiguresTheDeploymentPolicyFromItsFile() throws Exception {
        // A configuration file holding one ConfigDeploymentPolicy "pol"; the backup must create
        // that object in the domain.
        File policy = writeFile("policy.xml", "<datapower-configuration version=\"3\"><configuration>"
            + "<ConfigDeploymentPolicy name=\"pol\"/></configuration></datapower-configuration>");
        CliRun run = run("backup", "-file", new File(tmp.getRoot(), "policy.zip").getPath(),
            "-deploymentPolicyFile", policy.getPath());
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(state().objects(DOMAIN).contains("ConfigDeploymentPolicy:pol"));
    }

    @Test
    public void restoreOfMissingFileFails() {
        CliRun run = run("restore", "-file", new File(tmp.getRoot(), "missing.zip").getPath());
        // A missing backup file fails the run with exit code 12 and a "does not exist" message.
        assertEquals(12, run.exitCode);
        assertTrue(run.output, run.output.contains("does not exist"));
    }

    @Test
    public void secureBackupIsDownloadedAndRestored() throws Exception {
        // The certificate and the identification credential go into the default domain, where the
        // secure backup and restore look them up by name.
        state().putObject(DeviceState.DEFAULT, "CryptoCertificate", "backup-cert");
        state().putObject(DeviceState.DEFAULT, "CryptoIdentCred", "backup-cred");
        state().putObject(DOMAIN, "<XMLManager name=\"mgr\"><CacheSize>512</CacheSize></XMLManager>");
        File dir = new File(tmp.getRoot(), "secure");
        CliRun backup = run("secureBackup", "-cert", "backup-cert", "-toDir", dir.getPath());
        assertEquals(backup.toString(), 0, backup.exitCode);
        // The backup writes exactly one entry into the target folder.
        assertEquals(1, dir.list().length);

        state().putObject(DOMAIN, "<XMLManager name=\"mgr\"><CacheSize>1</CacheSize></XMLManager>");
        // The restore runs without a domain and reads back the folder the backup wrote.
        CliRun restore = runWithoutDomain("secureRestore", "-cred", "backup-cred", "-dir", dir.getPath());
        assertEquals(restore.toString(), 0, restore.exitCode);
        assertTrue(manager(), manager().contains("<CacheSize>512</CacheSize>"));
    }
}

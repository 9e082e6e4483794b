/*
 * Registers every supported command name with a task instance and runs one command through
 * DPBuddyCliExecutor. main exits the JVM with the executor's code. runDPBuddyCommand instead
 * returns that code, so the CLI can be driven from other Java code. Several names are registered
 * against the same task class, either as alternative spellings or as paired commands.
 */
package com.melvetia.dpbuddy.cli;

import com.melvetia.dpbuddy.action.ActionAntTask;
import com.melvetia.dpbuddy.action.ExecAntTask;
import com.melvetia.dpbuddy.action.MetadataDrivenActionAntTask;
import com.melvetia.dpbuddy.action.PingAntTask;
import com.melvetia.dpbuddy.action.SaveAllAntTask;
import com.melvetia.dpbuddy.action.SaveAntTask;
import com.melvetia.dpbuddy.action.TcpConnectionTestAntTask;
import com.melvetia.dpbuddy.anysoma.AnySOMARequestAntTask;
import com.melvetia.dpbuddy.backup.BackupAntTask;
import com.melvetia.dpbuddy.backup.RestoreAntTask;
import com.melvetia.dpbuddy.backup.SecureBackupAntTask;
import com.melvetia.dpbuddy.backup.SecureRestoreAntTask;
import com.melvetia.dpbuddy.cache.FlushMiscCacheAntTask;
import com.melvetia.dpbuddy.cache.FlushXMLCacheAntTask;
import com.melvetia.dpbuddy.checkpoint.CheckpointAntTask;
import com.melvetia.dpbuddy.checkpoint.RemoveCheckpointAntTask;
import com.melvetia.dpbuddy.checkpoint.RollbackCheckpointAntTask;
import com.melvetia.dpbuddy.config.ConfigAntTask;
import com.melvetia.dpbuddy.config.DelConfigAntTask;
import com.melvetia.dpbuddy.config.DisableEnableTask;
import com.melvetia.dpbuddy.config.UpdateConfigAntTask;
import com.melvetia.dpbuddy.configreport.ConfigReportTask;
import com.melvetia.dpbuddy.cryptoreport.DPCertAndKeyScanner;
import com.melvetia.dpbuddy.cryptoreport.SecScanner;
import com.melvetia.dpbuddy.deploycrypto.DeployCryptoTask;
import com.melvetia.dpbuddy.deploycrypto.PasswordAliasTask;
import com.melvetia.dpbuddy.dpimport.CreateDomainAntTask;
import com.melvetia.dpbuddy.dpimport.ImportAntTask;
import com.melvetia.dpbuddy.encryption.DecryptAntTask;
import com.melvetia.dpbuddy.encryption.EncryptAntTask;
import com.melvetia.dpbuddy.export.ExportAntTask;
import com.melvetia.dpbuddy.filemanagement.ant.CopyFilesTask;
import com.melvetia.dpbuddy.filemanagement.ant.DeleteMultipleFilesTask;
import com.melvetia.dpbuddy.filemanagement.ant.DownloadFileTask;
import com.melvetia.dpbuddy.filemanagement.ant.DownloadMultipleFilesTask;
import com.melvetia.dpbuddy.filemanagement.ant.MkdirTask;
import com.melvetia.dpbuddy.filemanagement.ant.RemoteCopyAntTask;
import com.melvetia.dpbuddy.filemanagement.ant.RmdirTask;
import com.melvetia.dpbuddy.firmware.FirmwareAntTask;
import com.melvetia.dpbuddy.license.LicenseAntTask;
import com.melvetia.dpbuddy.log.LogAntTask;
import com.melvetia.dpbuddy.log.TailLogAntTask;
import com.melvetia.dpbuddy.logtarget.FileLogTargetAntTask;
import com.melvetia.dpbuddy.logtarget.SetLogLevelAntTask;
import com.melvetia.dpbuddy.logtarget.SoapLogTargetAntTask;
import com.melvetia.dpbuddy.logtarget.SyslogLogTargetAntTask;
import com.melvetia.dpbuddy.logtarget.UpdateLogTargetLevelTask;
import com.melvetia.dpbuddy.quiesce.QuiesceAntTask;
import com.melvetia.dpbuddy.quiesce.QuiesceDomainAntTask;
import com.melvetia.dpbuddy.restartdp.RestartDPAntTask;
import com.melvetia.dpbuddy.status.AssertActiveServiceAntTask;
import com.melvetia.dpbuddy.status.AssertFreeSpaceAntTask;
import com.melvetia.dpbuddy.status.AssertOpenPortsAntTask;
import com.melvetia.dpbuddy.status.AssertStateAntTask;
import com.melvetia.dpbuddy.status.AssertStatusAntTask;
import com.melvetia.dpbuddy.status.FileSystemStatus;
import com.melvetia.dpbuddy.status.ListDomainsAntTask;
import com.melvetia.dpbuddy.status.ListObjectsTask;
import com.melvetia.dpbuddy.status.ServiceStatusAntTask;
import com.melvetia.dpbuddy.status.StatusAntTask;
import com.melvetia.dpbuddy.status.TestConnectionAntTask;
import com.melvetia.hocon.ExportHoconTask;

public class DPBuddyMain {

    /**
     * Each name is paired with its own newly created task object, and a new container is built on
     * every call, so separate runs get separate task instances.
     */
    public static CliCommandDefContainer getCliCmdDefs() {
        CliCommandDefContainer cmdDefs = new CliCommandDefContainer();
        cmdDefs.add("status", new StatusAntTask());
        // serviceStatus and listServices both use ServiceStatusAntTask; this method gives them no
        // difference beyond the name.
        cmdDefs.add("serviceStatus", new ServiceStatusAntTask());
        cmdDefs.add("listServices", new ServiceStatusAntTask());
        // objectStatus is backed by ListObjectsTask, the same class as listObjects below.
        cmdDefs.add("objectStatus", new ListObjectsTask());
        cmdDefs.add("fileSystemStatus", new FileSystemStatus());
        cmdDefs.add("listObjects", new ListObjectsTask());
        cmdDefs.add("listDomains", new ListDomainsAntTask());
        cmdDefs.add("import", new ImportAntTask());
        cmdDefs.add("export", new ExportAntTask());
        cmdDefs.add("delConfig", new DelConfigAntTask());
        // tailLog and tail both map to TailLogAntTask.
        cmdDefs.add("tailLog", new TailLogAntTask());
        cmdDefs.add("tail", new TailLogAntTask());
        cmdDefs.add("log", new LogAntTask());
        cmdDefs.add("setLogLevel", new SetLogLevelAntTask());
        // Four names share QuiesceDomainAntTask, covering the quiesce and unquiesce forms and
        // their short q spellings. Any difference in behavior between them is not set in this
        // method.
        cmdDefs.add("quiesceDomain", new QuiesceDomainAntTask());
        cmdDefs.add("qDomain", new QuiesceDomainAntTask());
        cmdDefs.add("unquiesceDomain", new QuiesceDomainAntTask());
        cmdDefs.add("unqDomain", new QuiesceDomainAntTask());
        // quiesce and unquiesce likewise share QuiesceAntTask.
        cmdDefs.add("quiesce", new QuiesceAntTask());
        cmdDefs.add("unquiesce", new QuiesceAntTask());
        cmdDefs.add("copy", new CopyFilesTask());
        // download uses the multi-file task, while downloadFile uses the single-file
        // DownloadFileTask.
        cmdDefs.add("download", new DownloadMultipleFilesTask());
        cmdDefs.add("downloadFile", new DownloadFileTask());
        cmdDefs.add("delete", new DeleteMultipleFilesTask());
        cmdDefs.add("mkdir", new MkdirTask());
        cmdDefs.add("rmdir", new RmdirTask());
        cmdDefs.add("checkpoint", new CheckpointAntTask());
        cmdDefs.add("rollback", new RollbackCheckpointAntTask());
        cmdDefs.add("delCheckpoint", new RemoveCheckpointAntTask());
        cmdDefs.add("save", new SaveAntTask());
        cmdDefs.add("saveAll", new SaveAllAntTask());
        cmdDefs.add("action", new ActionAntTask());
        cmdDefs.add("somaRequest", new AnySOMARequestAntTask());
        // The secure backup and restore commands use classes distinct from the plain backup and
        // restore ones.
        cmdDefs.add("secureBackup", new SecureBackupAntTask());
        cmdDefs.add("secureRestore", new SecureRestoreAntTask());
        cmdDefs.add("backup", new BackupAntTask());
        cmdDefs.add("restore", new RestoreAntTask());
        // restartDomain and resetDomain both use the generic MetadataDrivenActionAntTask rather
        // than a dedicated class.
        cmdDefs.add("restartDomain", new MetadataDrivenActionAntTask());
        cmdDefs.add("resetDomain", new MetadataDrivenActionAntTask());
        // modifyConfig and setConfig share ConfigAntTask, while updateConfig below uses a separate
        // class, UpdateConfigAntTask.
        cmdDefs.add("modifyConfig", new ConfigAntTask());
        cmdDefs.add("setConfig", new ConfigAntTask());
        // Three cache names share FlushXMLCacheAntTask, and flushMiscCache has its own class.
        cmdDefs.add("flushDocumentCache", new FlushXMLCacheAntTask());
        cmdDefs.add("flushStylesheetCache", new FlushXMLCacheAntTask());
        cmdDefs.add("flushXMLCache", new FlushXMLCacheAntTask());
        cmdDefs.add("flushMiscCache", new FlushMiscCacheAntTask());
        // Each assert command has its own task class.
        cmdDefs.add("assertStatus", new AssertStatusAntTask());
        cmdDefs.add("assertState", new AssertStateAntTask());
        cmdDefs.add("assertActiveService", new AssertActiveServiceAntTask());
        cmdDefs.add("assertOpenPorts", new AssertOpenPortsAntTask());
        cmdDefs.add("assertFreeSpace", new AssertFreeSpaceAntTask());
        // testConnection and connect share TestConnectionAntTask, which is separate from ping and
        // testTcp.
        cmdDefs.add("testConnection", new TestConnectionAntTask());
        cmdDefs.add("connect", new TestConnectionAntTask());
        cmdDefs.add("ping", new PingAntTask());
        cmdDefs.add("testTcp", new TcpConnectionTestAntTask());
        cmdDefs.add("exec", new ExecAntTask());
        cmdDefs.add("createDomain", new CreateDomainAntTask());
        cmdDefs.add("restartDP", new RestartDPAntTask());
        cmdDefs.add("firmware", new FirmwareAntTask());
        cmdDefs.add("remoteCopy", new RemoteCopyAntTask());
        cmdDefs.add("encrypt", new EncryptAntTask());
        cmdDefs.add("decrypt", new DecryptAntTask());
        cmdDefs.add("passwordAlias", new PasswordAliasTask());
        cmdDefs.add("license", new LicenseAntTask());
        cmdDefs.add("exportConf", new ExportHoconTask());
        cmdDefs.add("updateConfig", new UpdateConfigAntTask());
        // disable and enable share DisableEnableTask.
        cmdDefs.add("disable", new DisableEnableTask());
        cmdDefs.add("enable", new DisableEnableTask());
        // updateLogTargetLevel and updateLogLevel are two names for UpdateLogTargetLevelTask,
        // which is separate from setLogLevel above.
        cmdDefs.add("updateLogTargetLevel", new UpdateLogTargetLevelTask());
        cmdDefs.add("updateLogLevel", new UpdateLogTargetLevelTask());
        cmdDefs.add("syslogTarget", new SyslogLogTargetAntTask());
        cmdDefs.add("fileLogTarget", new FileLogTargetAntTask());
        cmdDefs.add("soapLogTarget", new SoapLogTargetAntTask());
        cmdDefs.add("configReport", new ConfigReportTask());
        // listCrypto and dpCertReport share DPCertAndKeyScanner, while listCerts and listKeys
        // share SecScanner.
        cmdDefs.add("listCrypto", new DPCertAndKeyScanner());
        cmdDefs.add("dpCertReport", new DPCertAndKeyScanner());
        cmdDefs.add("deployCrypto", new DeployCryptoTask());
        cmdDefs.add("listCerts", new SecScanner());
        cmdDefs.add("listKeys", new SecScanner());
        return cmdDefs;
    }

    /**
     * The main entry point for DPBuddy CLI.
     *
     * @param args the CLI arguments.
     */
    public static void main(String[] args) {
        // The JVM exits with 0 on success or 12 on any failure, as returned by the executor.
        // Because System.exit is called, embedding code uses runDPBuddyCommand instead.
        int returnCode = runDPBuddyCommand(args);
        System.exit(returnCode);
    }

    /**
     * Run a DPBuddy command from within Java.
     *
     * @param args the CLI arguments
     */
    public static int runDPBuddyCommand(String[] args) {
        // A fresh executor and command registry are built per call, so repeated calls start from
        // new task objects and a new Ant project.
        DPBuddyCliExecutor executor = new DPBuddyCliExecutor(getCliCmdDefs());
        return executor.execTask(args);
    }

}

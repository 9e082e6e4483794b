/*
 * Command or Ant task that creates a single password alias. It checks that a name and a password
 * are given, delegates the import and change event to PasswordAliasDeployHelper, reports the
 * objects from the import response as an audit event when a handler is present, and then saves the
 * domain config if that is enabled.
 */
package com.melvetia.dpbuddy.deploycrypto;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.audit.AuditEvent;
import com.melvetia.dpbuddy.cryptoreport.ReportConst;
import com.melvetia.dpbuddy.dpimport.ImportResponse;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

/**
 * The task creates a password alias on the DataPower device.
 */
public class PasswordAliasTask extends BaseDPBuddyTask implements ReportConst {
    private String aliasName;
    private String password;
    /**
     * Boxed so that an unset option stays null, which gives the alias no expiration.
     */
    private Integer expiresIn;

    @Option(name = "-name", required = true, usage = "Name of the alias")
    public void setName(String aliasName) {
        this.aliasName = aliasName;
    }

    @Override
    @Option(name = "-passwd", required = true, usage = "Password. Could be encrypted.")
    public void setPasswd(String password) {
        this.password = password;
    }

    @Option(name = "-expiresIn", usage = "Expiration of this password in days.")
    public void setExpiresIn(int expiration) {
        this.expiresIn = expiration;
    }

    private final PasswordAliasDeployHelper deployer = new PasswordAliasDeployHelper();


    @Override
    public void executeDPTask() throws BuildException {
        // Both checks run before anything is sent, and throwIfErrors reports all missing values at
        // once.
        validator.validateRequired(aliasName, "aliasName", "Alias name");
        validator.validateRequired(password, "passwd", "Password");
        validator.throwIfErrors();

        ImportResponse response = deployer.deployPasswordAlias(aliasName, password, getDevice(), expiresIn);

        if (auditEventHandler != null) {
            AuditEvent auditEvent = createAuditEvent(response);

            auditEventHandler.handleAuditEvent(auditEvent, getDevice());
        }
        saveDomainConfigIfEnabled();
    }

    private AuditEvent createAuditEvent(ImportResponse response) {
        AuditEvent auditEvent = createAuditEvent("passwordAlias");

        // The audit lists what the device reported as imported, not just the alias name.
        auditEvent.setObjects(response.getImportedObjects());
        return auditEvent;
    }
}

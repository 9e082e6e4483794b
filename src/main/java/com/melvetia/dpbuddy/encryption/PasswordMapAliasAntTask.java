/*
 * Creates a password alias on the device from two required options. After validation, the alias
 * name and password go into an in-memory configuration object of class PasswordAlias. That object
 * is turned into XML input and sent to the device through an import command. The domain
 * configuration is then saved if the base task has that enabled.
 */
package com.melvetia.dpbuddy.encryption;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.config.DPConfiguration;
import com.melvetia.dpbuddy.dpimport.ImportCommand;
import com.melvetia.dpbuddy.xmlutil.XMLInput;
import com.melvetia.util.DecryptionUtils;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

/**
 * Creates a password alias for a device and imports it.
 *
 */
public class PasswordMapAliasAntTask extends BaseDPBuddyTask {

    private String aliasName;
    private String password;
    
    @Option(name = "-name", required = true, usage = "Name of the alias")
    public void setName(final String aliasName) {
        this.aliasName = aliasName;
    }

    @Override
    @Option(name = "-passwd", required = true, usage = "Password. Could be encrypted.")
    public void setPasswd(final String password) {
        this.password = password;
    }

    @Override
    public void executeDPTask() throws BuildException {
        // Both values are checked before anything is built, so a missing option stops the task
        // before the device is contacted.
        validator.validateRequired(aliasName, "aliasName", "Alias name");
        validator.validateRequired(password, "passwd", "Password");
        validator.throwIfErrors();

        DPConfiguration passwordAliasConfig = new DPConfiguration();
        passwordAliasConfig.addObject("PasswordAlias", aliasName);
        // The option may hold an encrypted value, so it goes through DecryptionUtils first and the
        // Password element receives whatever decryptIfEncrypted returns.
        final String decrPassword = DecryptionUtils.decryptIfEncrypted(password); 
        passwordAliasConfig.addChildElement("Password", decrPassword);

        ImportCommand importCommand = new ImportCommand();
        XMLInput passwordAliasXmlInput = passwordAliasConfig.asXmlInput();
        // Gives the in-memory XML input a file name for the import command to use.
        passwordAliasXmlInput.setName("password-alias.xml");
        importCommand.setFile(passwordAliasXmlInput);

        importCommand.execute(getDevice());
        
        logger.info(String.format("Successfully created password alias '%s'", aliasName));

        saveDomainConfigIfEnabled();
    }    
}

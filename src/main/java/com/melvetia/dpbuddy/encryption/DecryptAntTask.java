package com.melvetia.dpbuddy.encryption;

import com.melvetia.antutil.AntCommonsLogger;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.util.DecryptionUtils;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

/**
 * Ant task that decrypts a string that could have been encrypted
 */
public class DecryptAntTask extends BaseDPBuddyTask {
    private String encrypted;
    private String masterPassword;
    /**
     * When null, the result goes to standard output instead of an Ant property.
     */
    private String property; // ant property to place result

    /**
     * Constructor, initializes Ant logging for commons-logging
     */
    public DecryptAntTask() {
        AntCommonsLogger.init("com.melvetia");
    }

    /**
     * @param encrypted
     *            the encrypted to set
     */
    @Option(name = "-encrypted", usage = "Value to decrypt", required = true)
    public void setEncrypted(String encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * Sets property to place the decrypted value.
     * 
     * @param property
     *            the property to set
     */
    public void setProperty(String property) {
        this.property = property;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvetia.dpbuddy.ant.BaseDPBuddyTask#setPasswd(java .lang.String)
     */
    @Override
    @Option(name = "-passwd", usage = "Password used for encryption/decryption")
    public void setPasswd(String masterPassword) {
        // Overridden so the value is held here as the master password, which selects the
        // two-argument decryption in execute.
        this.masterPassword = masterPassword;
    }

    @Override
    public void execute() throws BuildException {
        // This task does its work in execute; executeDPTask is left empty.
        setUpLogging(getProject());

        if (encrypted == null) {
            throw new BuildException("You must provide 'encrypted' attribute");
        }

        try {
            String decrypted;
            if (masterPassword != null) {
                // use passwd value provided
                decrypted = DecryptionUtils.decryptIfEncrypted(encrypted, masterPassword);
            } else {
                // use system property/environment variable
                decrypted = DecryptionUtils.decryptIfEncrypted(encrypted);
            }

            if (property != null) {
                getProject().setProperty(property, decrypted);
            } else {
                // print adds no trailing newline, so the output is exactly the decrypted value.
                System.out.print(decrypted);
            }
        } finally {
            // In finally so the logger set up in the constructor is deregistered even when
            // decryption throws.
            AntCommonsLogger.deregister();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvetia.dpbuddy.ant.BaseDPBuddyTask#executeDPTask()
     */
    @Override
    protected void executeDPTask() {
        // nothing to do here
    }
}

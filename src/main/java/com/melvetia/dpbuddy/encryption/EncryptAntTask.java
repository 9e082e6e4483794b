/*
 * Ant task, also driven by args4j options, that encrypts one value and prints the wrapped result
 * to standard output. The setters store the password and the value. execute requires the value,
 * then calls the two-argument encryptAndWrap when a password was set and the one-argument overload
 * when it was not. Once encryption starts, the logger set up in the constructor is deregistered,
 * even if encryption fails.
 */
package com.melvetia.dpbuddy.encryption;

import com.melvetia.antutil.AntCommonsLogger;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.util.DecryptionUtils;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class EncryptAntTask extends BaseDPBuddyTask {

	private String password;
	private String stringToEncrypt;
	
	public EncryptAntTask() {
		AntCommonsLogger.init("com.melvetia");
	}

	@Override
	@Option(name = "-passwd", usage = "Master password used for encryption/decryption. If not provider, the one set in DP_MASTER_PASSWORD is used", required = false)
	public void setPasswd(String password) {
		this.password = password;
	}

	@Option(name = "-value", usage = "Value to encrypt", required = true)
	public void setValue(String stringToEncrypt) {
		this.stringToEncrypt = stringToEncrypt;
	}

	@Override
	public void execute() throws BuildException {
		setUpLogging(getProject());
		// This check comes before the try, so a missing value throws without reaching the
		// deregister call in the finally block.
		if (stringToEncrypt == null) {
			throw new BuildException("You must provide 'value' attribute");
		}
		try {
			String encrypted = null;
			if (password != null) {
				encrypted = DecryptionUtils.encryptAndWrap(stringToEncrypt, password);
			}
			else {
				encrypted = DecryptionUtils.encryptAndWrap(stringToEncrypt);
			}
			System.out.println("Encrypted string:\n" + encrypted);
		} finally {
			AntCommonsLogger.deregister();
		}
	}

	@Override
	protected void executeDPTask() {

	}


}

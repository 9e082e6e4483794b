/*
 * Creates or updates a password alias on a device by building a PasswordAlias configuration,
 * importing it, and then uploading an object change event for the alias. Both DeployCryptoTask and
 * PasswordAliasTask use it, and both receive the import response.
 */
package com.melvetia.dpbuddy.deploycrypto;

import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.audit.ObjectChangeEvent;
import com.melvetia.dpbuddy.audit.ObjectChangeEventService;
import com.melvetia.dpbuddy.config.DPConfiguration;
import com.melvetia.dpbuddy.cryptoreport.ReportConst;
import com.melvetia.dpbuddy.dpimport.ImportCommand;
import com.melvetia.dpbuddy.dpimport.ImportResponse;
import com.melvetia.dpbuddy.xmlutil.XMLInput;
import com.melvetia.util.DecryptionUtils;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Getter
@Accessors(fluent = true)
public class PasswordAliasDeployHelper implements ReportConst {
    private final Log logger = LogFactory.getLog(getClass());

    public ImportResponse deployPasswordAlias(String aliasName, String password, Device device, Integer expiresIn) {
        // prepare passwordAliasConfig
        DPConfiguration passwordAliasConfig = new DPConfiguration();
        passwordAliasConfig.addObject("PasswordAlias", aliasName);

        // Accepts both plain and encrypted passwords; the config always gets the decrypted value.
        String decrPassword = DecryptionUtils.decryptIfEncrypted(password);
        passwordAliasConfig.addChildElement("Password", decrPassword);

        ImportCommand importCommand = new ImportCommand();
        importCommand.setSuperQuiet(true);
        importCommand.setQuiet(true);

        XMLInput passwordAliasXmlInput = passwordAliasConfig.asXmlInput();

        passwordAliasXmlInput.setName("password-alias.xml");

        importCommand.setFile(passwordAliasXmlInput);
        ImportResponse response = importCommand.execute(device);

        ObjectChangeEvent oce = new ObjectChangeEvent("PasswordAlias", aliasName);
        // A null expiresIn leaves the event with no expiration.
        if (expiresIn != null) {
            oce.setExpirationInDays(expiresIn);
        }
        

        ObjectChangeEventService oceService = new ObjectChangeEventService();
        // Runs after the import, so it is reached only when importCommand.execute returns
        // normally.
        oceService.upload(oce, device);

        logger.info(String.format("Successfully created password alias '%s'", aliasName));
        if (expiresIn != null) {
            // %tD prints the date as month/day/year.
            logger.info(String.format("Expiration: %tD" , oce.expiration()));
        }

        return response;
    }
}

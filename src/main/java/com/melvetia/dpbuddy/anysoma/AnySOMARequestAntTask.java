/*
 * Ant task, also configurable through args4j command-line options, that reads a SOMA request from
 * an XML file, sends it to the device and can log the reply. Execution first validates the file,
 * then resolves property expressions in the request, then runs AnySOMARequestCommand. A device
 * failure is marked for rollback and rethrown. The domain configuration is saved only after the
 * request succeeds.
 */
package com.melvetia.dpbuddy.anysoma;

import com.melvetia.dpbuddy.BaseResponse;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;
import com.melvetia.dpbuddy.xmlutil.XMLInput;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.ExplicitBooleanOptionHandler;

/**
 * This ANT task enables developers or administrators to send an arbitrary SOMA
 * request read from a file, without writing Java code.
 */
public class AnySOMARequestAntTask extends BaseDPBuddyTask
{
    private File file;
    private boolean isPrintResponse = false;

    @Option(name="-file", required=true, usage="SOMA request file.")
    public void setFile(File file) {
        this.file = file;
    }
    
    @Option(name="-printResponse", handler=ExplicitBooleanOptionHandler.class,
            usage="Print XML response from the device.")
    public void setPrintResponse(boolean isPrintResponse) {
        this.isPrintResponse = isPrintResponse;
    }

    /**
     * The main task method.
     */
    @Override
    public void executeDPTask() throws BuildException {
        // The file is checked before it is parsed, so a missing file produces a validation error
        // rather than a parse failure.
        validator.validateExistingFile(file, "file", "XML file containing DataPower XML management request");
        validator.throwIfErrors();
        
        XMLInput requestXML = new XMLInput(file);
        // Variables are resolved before the command is built, because the command takes the
        // document as it is at construction time.
        requestXML.resolveVars(envPropSet.getPropExpressionEvaluator());
        AnySOMARequestCommand anySomaCmd = new AnySOMARequestCommand(requestXML);
        
        logger.info(String.format("Executing request '%s'", anySomaCmd.getRequestName()));
        BaseResponse response = null;
        try
        {
            response = anySomaCmd.execute(getDevice());
        }
        catch (DPBuddyException e)
        {
            // Rollback is flagged before the exception leaves the task.
            e.setRollback(true);
            throw e;
        }
        if (this.isPrintResponse)
        {
            // The response cannot be null here, because execute either returns a response or
            // throws.
            logger.info("Response from the device:\n" + JDomUtils.xmlFragmentToString(response.getResponseRootElement()));
        }
        
        saveDomainConfigIfEnabled();
     }
    
    /**
     * Validation is on by default for this task.
     */
    @Override
    protected Boolean isValidateIfNotSet() {
        // Returning true turns validation on when the user has not set it explicitly.
        return true;
    }
}

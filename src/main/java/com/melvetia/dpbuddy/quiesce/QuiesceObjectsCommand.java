package com.melvetia.dpbuddy.quiesce;

/**
 * Quiesces objects. 
 * <p>
 * Example:
 * <p>Quiesce the object:
 * <pre> { @code 
        DPObject responseObj = DPObject.service("responseto");
        QuiesceObjectsCommand quiesceObjectCommand = new QuiesceObjectsCommand();
        quiesceObjectCommand.addObjectPattern(responseObj);
        ResultResponse quiesceResponseObjectResponse = device.executeCommand(quiesceObjectCommand);
 *  
 * }
 * </pre>
 * <p>
 * Here is an example of un-quiescing the object.
 * <pre>{@code
        UnquiesceObjectsCommand unquiesceObjectCommand = new UnquiesceObjectsCommand();
        unquiesceObjectCommand.addObjectPattern(responseObj);
        ResultResponse unquiesceResponseObjectResponse = device.executeCommand(unquiesceObjectCommand);
 *  
 * }
 * </pre>
 */
public class QuiesceObjectsCommand  extends QuiesceUnquiesceObjectsCommand {

    /**
     * The timeout is in seconds. It is sent to the device and also limits polling. Values below 60
     * throw DPBuddyException.
     */
    public QuiesceObjectsCommand(int timeout) {
        super(QuiesceAction.QUIESCE, timeout);
    }
    
    /**
     * Defaults to the QUIESCE minimum of 60 seconds.
     */
    public QuiesceObjectsCommand() {
        super(QuiesceAction.QUIESCE, QuiesceAction.QUIESCE.getMinTimeout());
    }

}

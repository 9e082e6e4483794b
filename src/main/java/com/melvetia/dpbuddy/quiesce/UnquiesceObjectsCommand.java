package com.melvetia.dpbuddy.quiesce;

/**
 * Unquiesces objects. 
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
public class UnquiesceObjectsCommand  extends QuiesceUnquiesceObjectsCommand {

    /**
     * The timeout is in seconds and only limits polling. It is never sent to the device. Values
     * below 15 throw DPBuddyException.
     */
    public UnquiesceObjectsCommand(int timeout) {
        super(QuiesceAction.UNQUIESCE, timeout);
    }
    
    /**
     * Defaults to the UNQUIESCE minimum of 15 seconds.
     */
    public UnquiesceObjectsCommand() {
        super(QuiesceAction.UNQUIESCE, QuiesceAction.UNQUIESCE.getMinTimeout());
    }

}

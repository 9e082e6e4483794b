/*
 * Defines the two state-changing actions. Each carries a label for request names and logs, the
 * operational state to wait for afterwards, a past-tense word for messages, a default timeout in
 * seconds, and whether that timeout is sent with the request.
 */
package com.melvetia.dpbuddy.quiesce;

import com.melvetia.dpbuddy.status.OperationalState;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public enum QuiesceAction {
    QUIESCE("Quiesce", OperationalState.DOWN, "quiesced", 3*60, true),
    /**
     * Default timeouts are 3*60 = 180 seconds for QUIESCE and 1*60+30 = 90 seconds for UNQUIESCE.
     */
    UNQUIESCE("Unquiesce", OperationalState.UP, "unquiesced", 1*60+30, false);

    private final Log logger = LogFactory.getLog(getClass());

    private String actionName;
    private OperationalState targetOpState;
    private String verbMessage;
    private int minTimeout;
    private boolean passTimeoutToDP;

    private QuiesceAction(String actionName, OperationalState targetOpState, String verbMessage, int minTimeout, boolean passTimeoutToDP) {
        this.actionName = actionName;
        this.targetOpState = targetOpState;
        this.verbMessage = verbMessage;
        this.minTimeout = minTimeout;
        this.passTimeoutToDP = passTimeoutToDP;
    }

    public String getActionName() {
        return actionName;
    }

    public OperationalState getTargetOpState() {
        return targetOpState;
    }

    public String getVerbMessage() {
        return verbMessage;
    }

    public int getMinTimeout() {
        return minTimeout;
    }

    public boolean isPassTimeoutToDP() {
        return passTimeoutToDP;
    }

    public String toString() {
        return actionName;
    }

    /**
     * Only null is replaced by minTimeout; any given value, including a negative one, is returned
     * unchanged.
     */
    public int validateTimeout(Integer timeout) {
        if (timeout == null) {
            timeout = getMinTimeout();
            logger.debug(String.format("Timeout was not provided. Setting it to the default value %d", timeout));
        }
        return timeout;
    }
}

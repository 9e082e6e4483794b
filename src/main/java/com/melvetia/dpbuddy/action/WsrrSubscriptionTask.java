/*
 * Ant task that sends a WsrrSynchronize action to the DataPower device, naming the required
 * subscription in a WSRRSubscription child element.
 */
package com.melvetia.dpbuddy.action;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class WsrrSubscriptionTask extends BaseDPBuddyTask {

    private String subscription;

    public WsrrSubscriptionTask() {
    }

    @Option(name = "-subscription", required=true, usage = "Name of a WSRR subscription or a WSRR Saved Search subscription object")
    public void setSubscription(String subscription) {
        this.subscription = subscription;
    }

    @Override
    public void executeDPTask() throws BuildException {
        ActionCommand actionCommand = new ActionCommand("WsrrSynchronize");
        actionCommand.addActionChildElement("WSRRSubscription", subscription);
        // No success message is logged here, and any exception from execute is not caught in this
        // method.
        actionCommand.execute(getDevice());
    }
}

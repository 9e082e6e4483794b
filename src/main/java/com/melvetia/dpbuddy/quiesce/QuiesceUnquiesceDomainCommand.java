/*
 * Quiesces or unquiesces whole domains on a device. execute resolves the targets, either the
 * domains the device returns for the patterns or the current domain when no pattern was given, and
 * calls executeSingleDomain for each. Each request is sent through the default domain. Unless the
 * domain is "default" or the timeout is negative, the state checker then polls until the domain
 * reaches the action's target state.
 */
package com.melvetia.dpbuddy.quiesce;

import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.status.StateChecker;
import com.melvetia.util.StringPatternUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QuiesceUnquiesceDomainCommand implements DPCommand<ResultResponse> {

    private final Log logger = LogFactory.getLog(getClass());

    /**
     * Ready-made command that quiesces every domain, since ".*" matches any name, using the
     * 180-second default timeout.
     */
    public static final QuiesceUnquiesceDomainCommand QUIESCE_ALL_DOMAINS = new QuiesceUnquiesceDomainCommand(QuiesceAction.QUIESCE, ".*", null);

    private QuiesceAction quiesceAction;
    /**
     * Holds the validated timeout in seconds; a negative value turns off polling after the
     * request.
     */
    private int timeout = -1;
    
    private List<Pattern> domainPatterns = new ArrayList<Pattern>();  // matching domains to quiesce

    /**
     * Create command. If timeout is not provided, then the minimum suggested timeout is assumed.
     */
    public QuiesceUnquiesceDomainCommand(QuiesceAction quiesceAction, String domainPatternsStr, Integer timeout) {
        this.quiesceAction = quiesceAction;
        this.timeout = quiesceAction.validateTimeout(timeout);
        // A blank or null pattern string leaves the list empty, which makes execute act on the
        // current domain only.
        if (StringUtils.isNotBlank(domainPatternsStr)) {
            domainPatterns.addAll(StringPatternUtils.stringToPatternList(domainPatternsStr));
        }
    }

    @Override
    public ResultResponse execute(Device device) {

        ResultResponse response = null;
        if (domainPatterns.size() > 0) {
            logger.info("Querying the device to determine domains to quiesce ...");
            Set<String> domains = device.fetchEnabledDomains(domainPatterns, true);
            logger.info("The following domains will be quiesced/unquiesced " + domains);

            // Only the response for the last domain processed is returned; an empty domain set
            // leaves the result null.
            for (String domain : domains) {
                response = executeSingleDomain(device, domain);
            }
        } else {
            response = executeSingleDomain(device, device.getCurrentDomain());
        }

        return response;
    }

    /**
     * Execute quiesce/unquiesce command for a single domain
     */
    public ResultResponse executeSingleDomain(Device device, String domain) {

        logger.info(String.format("The following domain will be %s: %s", quiesceAction.getVerbMessage(), domain));

        ResultResponse response = null;
        DPObject domainObj = new DPObject(null, domain);
        String actionName = "Domain" + quiesceAction.getActionName();
        QuiesceUnquiesceRequest quiesceSingleCommand = new QuiesceUnquiesceRequest(actionName);

        // A negative timeout is replaced by the default before going into the request, so the
        // device is never given a negative value. The stored negative timeout still suppresses
        // polling below.
        int timeoutForDp = timeout;
        if (timeoutForDp < 0) {
            timeoutForDp = quiesceAction.getMinTimeout();
        }

        if (quiesceAction.isPassTimeoutToDP()) {
            quiesceSingleCommand.addObject(domainObj, timeoutForDp);
        } else {
            quiesceSingleCommand.addObject(domainObj);
        }

        // Domain quiesce/unquiesce requests are sent to the default domain
        response = quiesceSingleCommand.execute(device.switchDefaultDomain());

        // "default" is matched case-insensitively and is never polled.
        if (StringUtils.equalsIgnoreCase(domain, "default")) {
            logger.info(String.format("'default' domain is always 'up', so we won't be checking for completion of the %s action", quiesceAction));
        } else if (timeout < 0) {

            logger.info(String.format("Negative timeout was provided, so we won't be checking for completion of the %s action", quiesceAction));

        } else {

            logger.info(String.format("Polling the device to check that the domain %s is in %s state. This might take a few seconds (up to the %d seconds timeout).", domain, quiesceAction.getTargetOpState(), timeout));

            StateChecker stateChecker = new StateChecker(device.switchDefaultDomain());
            // The poll takes milliseconds, so 180 seconds becomes 180000.
            stateChecker.pollStateUntilTimeout(new DPObject("Domain", domain), quiesceAction.getTargetOpState(), timeout * 1000);

            logger.info(String.format("Domain '%s' has been %s successfully", domain, quiesceAction.getVerbMessage()));
        }

        return response;
    }
}

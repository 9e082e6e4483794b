/*
 * Fetches the status objects of one class from a device and logs a readable report. It then
 * evaluates a Groovy boolean expression once per returned status element, binding each child
 * element's trimmed text to a variable named after that child. The first element whose expression
 * is false stops the run with a DPBuddyAssertionException carrying the expression and that
 * element's text. If every element passes, it logs success and returns TRUE. An empty status list
 * also passes.
 */
package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.xmltransform.GroovyExpressionEvaluator;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Element;

public class AssertStatusCommand implements DPCommand<Boolean> {

    private final Log logger = LogFactory.getLog(getClass());

    private String statusClassToCheck;
    private String expression;

    public AssertStatusCommand(String statusClassToCheck, String expression) {

        this.statusClassToCheck = statusClassToCheck;
        this.expression = expression;
    }

    @Override
    public Boolean execute(Device device) {

        StatusCommand statusCommand = new StatusCommand(statusClassToCheck);
        StatusResponse statusResponse = statusCommand.execute(device);

        // The report is logged before any assertion runs, so the fetched status is still visible
        // when an assertion fails.
        printStatusReport(statusResponse);

        // Running assertions against the status object returned by the 'status' call
        for (Element statusElement : statusResponse.getStatusElements()) {
            boolean passed = executeStatusAssertion(device, statusElement, expression);
            if (!passed) {
                throw new DPBuddyAssertionException("Assertion '%s' failed checking the status of the " +
                    "following object:\n%s", expression, StatusResponse.statusElementToString(statusElement));
            }
        }
        logger.info(String.format("Successfully validated status of '%s' using assertion '%s'", StatusUtils
            .getDisplayClass(statusClassToCheck),
            expression));
        // No path returns FALSE; a failure always surfaces as DPBuddyAssertionException instead.
        return Boolean.TRUE;
    }

    private void printStatusReport(StatusResponse statusResponse) {
        String statusString = statusResponse.toStatusString();
        // A blank report is skipped rather than logged as an empty line.
        if (StringUtils.isNotBlank(statusString)) {
            this.logger.info(statusString);
        }
    }

    private boolean executeStatusAssertion(Device device, Element statusElement, String booleanExpression) {
        // A fresh map per status element keeps one element's variables from leaking into the next
        // element's evaluation.
        Map<String, Object> props = new HashMap<String, Object>();

        for (Element statusChildElt : statusElement.getChildren()) {
            Object val = null;
            String valStr = statusChildElt.getTextTrim();
            val = valStr;
            // Only all-digit text becomes an Integer, e.g. <Port>80</Port> gives Port=80. "-5",
            // "1.5" and "" stay strings, and digits beyond int range become a BigInteger.
            if (StringUtils.isNumeric(valStr)) {
                BigInteger num = new BigInteger(valStr);
                // For example "2147483647" has bitLength 31 and becomes an Integer, while
                // "2147483648" has bitLength 32 and stays a BigInteger.
                val = num.bitLength() < 32 ? Integer.valueOf(num.intValue()) : num;
            }
            // If two children share a name, the later one overwrites the earlier value.
            props.put(statusChildElt.getName(), val);
        }

        // A new evaluator is created per element and given the device's connection along with this
        // element's variables.
        GroovyExpressionEvaluator expressionEvaluator = new GroovyExpressionEvaluator();
        expressionEvaluator.setDpConnection(device.getDPConnection());
        expressionEvaluator.setVariables(props);
        boolean result = expressionEvaluator.evaluateBoolean(expression);
        return result;
    }
}

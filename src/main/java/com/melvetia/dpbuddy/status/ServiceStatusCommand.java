package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.Device;
import com.melvetia.util.StringPatternUtils;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;

/**
 * Generates and executes a SOMA request for the ServiceStatus service which returns the status of the services
 * in a domain.
 */
public class ServiceStatusCommand implements DPCommand<ServiceStatusResponse> {

	/** Use apache commons logging. */
	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * The class corresponding to the request.
	 */
	public static final String SERVICE_STATUS_CLASS = "ServicesStatus";

    /** The SOMA <Request> document for this service/command.  */
    private StatusRequest request = new StatusRequest(SERVICE_STATUS_CLASS);

    /*
     * (non-Javadoc)
     * 
     * @see com.melvetia.dpbuddy.DPCommand#execute(com.melvetia.dpbuddy.Device)
     */
    @Override
    public ServiceStatusResponse execute(Device device) {
		// Queries the domain the device is currently set to.
		return execute(device, device.getCurrentDomain());
    }

    public ServiceStatusResponse execute(Device device, String domain) {
		// Logs the header first, so each call of this method starts a new table.
		logger.info(ServiceStatusReport.genHeader());
		return executeNoHeaders(device, domain);
	}

	/**
	 * Does not log a header, so callers looping over domains log it once themselves.
	 */
	private ServiceStatusResponse executeNoHeaders(Device device,
			String domain) {
		//Execute the request in the given domain.
		Document responseDoc = device.executeRequest(domain, request);
    	ServiceStatusResponse dpResponse = new ServiceStatusResponse(responseDoc);

		//Generate the report.
		String reportString = ServiceStatusReport.genRows(device.getName(), domain, dpResponse);
		// A domain with no services produces no output line.
		if (StringUtils.isNotBlank(reportString)){
			logger.info(reportString);
		}

		return dpResponse;
    }

    /**
     * Locates the domains matching the provided list of regexes and performs the service query
     * on those domains.
     */
	public void executeForDomainPatterns(Device device, String domainPatternsString) {
		logger.info(ServiceStatusReport.genHeader());
    	// The responses for each domain are logged and then discarded.
    	Set<String> domains = device.fetchRequiredDomains(StringPatternUtils.stringToPatternList(domainPatternsString));
	    for(String domain : domains) {
			executeNoHeaders(device, domain);
	    }
		
	}

}

/*
 * Logs a table of the device's domains by querying the default domain for every object of class
 * "Domain" and turning each returned status into a row of device name, domain name and
 * operational, administrative and configuration state. The header is logged first, then the rows,
 * both through TabularReport with the shared FORMAT.
 */
package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;

public class ListDomainsAntTask extends BaseDPBuddyTask {
	
    public static final int NAME_LENGTH = 23;
    public static final int STATE_LENGTH = 9;
    /**
     * Each "%-W.Ps" pads to W and cuts to P characters, so a column always keeps one trailing
     * space; a 12-character device name prints as its first 9 characters plus a space.
     */
    public static final String FORMAT = "%-10.9s%-23.22s%-9s%-9s%-9s";
    public static final List<String> HEADERS = Arrays.asList("Device", "Domain Name", "Op St.", "Adm St.", "Conf St.");
    public static final int TOTAL_LENGTH = 97;

	@Override
	public void executeDPTask() throws BuildException {
    	List<DPObject> includeObjects = new ArrayList<DPObject>();
        List<DPObject> excludeObjects = new ArrayList<DPObject>();
        
		//Domains are always listed from the default domain
		Set<String> domains = new HashSet<String>();
		// Only "default" is in the set, so the loop below runs once.
		domains.add("default");

        //Add the domains
		includeObjects.add(new DPObject("Domain", null));
		
		Device device = getDevice();
		
		logger.info(TabularReport.genHeader(HEADERS, FORMAT, TOTAL_LENGTH));
	    for(String domain : domains) {
	    	
			//Perform the request.
			Set<ObjectStatus> objects = device.switchDomain(domain).fetchObjects(includeObjects, excludeObjects, false);
	        
			if (!objects.isEmpty()) {
	            //Print results
				List<List<Object>> data = statusesToRows(device.getName(), domain, objects);
		    	logger.info(TabularReport.genRows(data, FORMAT));
	        }
	    }
		
	}

    private List<List<Object>> statusesToRows(String deviceName, String domain, Set<ObjectStatus> objects) {
    	List<List<Object>> data = new ArrayList<List<Object>>();
    	for(ObjectStatus status : objects) {
    		List<Object> row = new ArrayList<Object>();
    		// Cells must follow the HEADERS and FORMAT column order.
    		row.add(deviceName);
    		row.add(status.getName());
    		row.add(status.getOpState());
    		row.add(status.getAdminState());
    		row.add(status.getConfigState());
    		data.add(row);
    	} 
    	
    	return data;
    }
    
	@Override
	protected boolean isSuppressDomainLogging() {
		return true;
	}

}

package com.melvetia.dpbuddy.status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServiceStatusReport {
	
	/**
	 * The width constants are kept beside FORMAT; the layout is set by FORMAT alone.
	 */
	public static final int NAME_LENGTH = 25;
	public static final int PORT_LENGTH = 7;
	/**
	 * The widths 10+20+25+25+7 sum to 87, matching TOTAL_LENGTH. Each column truncates to one less
	 * than its width except Port, which is padded but never cut.
	 */
	public static final String FORMAT = "%-10.9s%-20.19s%-25.24s%-25.24s%-7s";
	public static final List<String> HEADERS = Arrays.asList("Device", "Domain", "Type (class)", "Name", "Port");
	public static final int TOTAL_LENGTH = 87;
	
	/**
	 * Generates the header of the service status response report.
	 * @return The header of the service status response report.
	 */
	public static String genHeader() {
		return TabularReport.genHeader(HEADERS, FORMAT, TOTAL_LENGTH);
	}
	
	/**
	 * Generates a row for each service status in the provided response and returns it as a string.
	 * @param serviceStatusResponse The response
	 * @return A row for each service status in the provided response 
	 */
	public static String genRows(String deviceName, String domain, ServiceStatusResponse serviceStatusResponse) {
		//Get the statuses
		Iterable<ServiceStatus> serviceStatuses = serviceStatusResponse.getServiceStatuses();

		//Turn the statuses into rows
		List<List<Object>> data = new ArrayList<List<Object>>();
		// A response with no services gives an empty data list.
		for(ServiceStatus serviceStatus : serviceStatuses) {
			List<Object> row = new ArrayList<Object>();
			row.add(deviceName);
			row.add(domain);
			row.add(serviceStatus.getClazz());
			row.add(serviceStatus.getName());
			row.add(serviceStatus.getPort());
			data.add(row);
		} 

		//Format the data
		return TabularReport.genRows(data, FORMAT);
	}
	
}

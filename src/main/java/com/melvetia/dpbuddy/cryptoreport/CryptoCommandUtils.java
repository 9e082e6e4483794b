package com.melvetia.dpbuddy.cryptoreport;

import com.melvetia.dpbuddy.Device;

import org.apache.commons.lang3.StringUtils;

public class CryptoCommandUtils
{

  /**
   * Create a string representation of the object's location.
   * 
   * @param device
   *          the DP device.
   * @param objName
   *          the name of the object
   * @return the string representing the location of the object
   */
  static String createLocationForObject(Device device, String objName)
  {
    return "dp://" + device.getDPConnection().getHost() + "/" + device.getCurrentDomain() + "/" + objName;
  }

  /**
   * Create a string representation of the file's location.
   * 
   * @param device
   *          the DP device.
   * @param dpFileName
   *          the name of the file
   * @return the string representing the location of the file
   */
  static String createLocationForFile(Device device, String dpFileName)
  {
    String location = "dp://" + device.getDPConnection().getHost() + "/" + device.getCurrentDomain() + "/";

    String normalizedFileName = StringUtils.replace(dpFileName, ":///", "/");
    normalizedFileName = StringUtils.replace(normalizedFileName, "://", "/");
    normalizedFileName = StringUtils.replace(normalizedFileName, ":/", "/");
    return location + normalizedFileName;
  }
}

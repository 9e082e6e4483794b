/*
 * Collects directory paths, each passed through Device.prependDefaultFileStore, and on execute
 * turns them into CreateDir actions sent to the device in one request. Paths naming a file store
 * root are logged and skipped rather than sent. Unless errors are ignored, the response is
 * validated against the action elements, with the duplicate-name message also passed in.
 */
package com.melvetia.dpbuddy.filemanagement;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.action.ActionCommand;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates the directories on the DataPower device.
 * 
 * 
 */
public class MkdirCommand extends ActionCommand {

  private Log logger = LogFactory.getLog(getClass());
  
  /**
   * A set, so adding the same path twice yields a single CreateDir action.
   */
  private Set<String> currentDirs = new LinkedHashSet<String>();
  
  private static final String NAME_EXISTS_ERROR = "duplicate file name";
  
  public MkdirCommand() {
    
  }
  
  public void addDir(String dir) {
    currentDirs.add(Device.prependDefaultFileStore(dir));
  }
  
  @Override
  public ResultResponse execute(Device device) {
    
    // Stays null when every queued path is a store root, because no request is sent then.
    ResultResponse resultResponse = null;

    // The check counts paths as added, so a set made only of roots passes here yet sends nothing.
    if (currentDirs.size() == 0) {
      throw new DPBuddyException("You must provide at least one directory to create");
    }
    
    // CreateDir actions follow the order in which addDir was called.
    for (String targetDir : currentDirs) {
      if (Device.isFileStoreRoot(targetDir) == false) {
        // file store roots ('cert:', 'local:', etc.) are skipped
        createCreateDirElement(targetDir);
      } else {
        logger.info("Attempt to create filesystem root '" + targetDir + "' is ignored");
      }
    }

    // Guards against sending a request with no actions when all paths were skipped.
    if (!getActionElements().isEmpty()) {
      resultResponse = device.executeRequestWithResultResponse(this.request);

      if (isIgnoreErrors() == false) {
        resultResponse.validate(getDoActionElement().getChildren(), NAME_EXISTS_ERROR);
      }
    }

    return resultResponse;
  }

  private void createCreateDirElement(String targetDir) {
    this.addAction("CreateDir", "Dir", targetDir);
  }
  
  
}

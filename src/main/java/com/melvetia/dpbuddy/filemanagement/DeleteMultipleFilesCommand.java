package com.melvetia.dpbuddy.filemanagement;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.util.StringPatternUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generic delete pattern command, delete all file and directories matching a pattern provided. 
 * 
 * Uses fetchMatchingFileInfoSkipOverMatchingDirs to retrieve list of matching objects and then does the
 * deletion via ActionCommand constructed by adding individual actions to delete the files and directories
 */
public class DeleteMultipleFilesCommand implements DPCommand<List<DPFileOrDir>>
{
    private final Log logger = LogFactory.getLog(getClass());

    private String pattern = null;
    private boolean isDryRun = false;  // just report, don't delete
    private boolean isMatchRequired = true; // whether finding no matching files is an error or is just logged
    private boolean isQuiet = false; // whether or not to be really quiet logging only the errors and warnings
    
    public DeleteMultipleFilesCommand() {
    }
    
    public DeleteMultipleFilesCommand(String pattern) {
        this.pattern = pattern;
    }
    
    /**
     * Append given pattern to the existing pattern, using the "OrPattern" utility
     * @param pattern
     */
    public void appendPattern(String pattern) {
        if (this.pattern == null) {
            this.pattern = pattern;
        } else if (!this.pattern.equals(pattern)) {
            this.pattern = StringPatternUtils.appendOrPattern(this.pattern, pattern);
        }
    }
    
    /**
     * Pure setter (does not append to existing pattern unlike above appendPattern.
     * @param pattern
     */
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
    
    public boolean isDryRun() {
        return isDryRun;
    }

    public void setDryRun(boolean isDryRun) {
        this.isDryRun = isDryRun;
    }
    
    public void setMatchRequired(boolean isMatchRequired) {
        this.isMatchRequired = isMatchRequired;
    }
    
    public void setQuiet(boolean isQuiet) {
        this.isQuiet = isQuiet;
    }

    @Override
    public List<DPFileOrDir> execute(Device device)
    {
        if (pattern == null) {
            throw new DPBuddyException("Regexp pattern defining what files to delete is required, it was not provided");
        }
        
        // Quiet mode logs this one summary line; otherwise the lookup is announced and every path
        // is logged below.
        if (isQuiet) {
            logger.info("Deleting files and directories matching the pattern '" + pattern + "'");
        } else {
            logger.info("Obtaining list of files and directories to delete for the pattern '" + pattern + "'");
        }
        
        List<DPFileOrDir> filesToDelete = device.fetchMatchingFileInfoSkipOverMatchingDirs(pattern);
        if (filesToDelete.size() > 0) {
            if (!isQuiet) {
                if (isDryRun) {
                    logger.info("Dry-run mode is set, the files won't actually be deleted. The following files and directories would be deleted:");
                } else {
                    logger.info("Deleting the following files and directories:");
                }
            }
            // All deletions go into one ActionCommand and are sent by a single execute call.
            ActionCommand deleteActionCommand = new ActionCommand();
            
            for (DPFileOrDir fileInfo: filesToDelete) {
                if (!isQuiet) {
                    logger.info(fileInfo.getPath());
                }
                // File system roots are listed but never removed; entries that are neither a
                // non-root directory nor a file get no action.
                if (fileInfo.isDirectory() && !fileInfo.isFileSystemRoot()) {
                    deleteActionCommand.addAction("RemoveDir", "Dir", fileInfo.getPath());
                } else if (fileInfo.isFile()) {
                    deleteActionCommand.addAction("DeleteFile", "File", fileInfo.getPath());
                }
            }
            // A dry run still fetches and returns the full list; it only skips sending the
            // actions.
            if (!isDryRun) {
                deleteActionCommand.execute(device);
            }
        } else {
            String noFilesMessage = String.format("Didn't find any files or directories to delete using pattern '%s'", pattern);
            // By default an empty match throws; only with matchRequired false is it logged and the
            // empty list returned.
            if (this.isMatchRequired) {
                throw new DPBuddyException(noFilesMessage);
            } else {
                logger.info(noFilesMessage);
            }
        }
        return filesToDelete;
    }

}

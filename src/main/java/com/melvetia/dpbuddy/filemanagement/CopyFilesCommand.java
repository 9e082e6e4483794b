package com.melvetia.dpbuddy.filemanagement;

import com.melvetia.dpbuddy.BaseRequest;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.DPConst;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.inpututil.Input;
import com.melvetia.dpbuddy.xmlutil.streaming.InputEncodingElementMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Copy one or more files to the device.
 */
public class CopyFilesCommand extends BaseRequest implements DPCommand<ResultResponse> 
{  
    private Log logger = LogFactory.getLog(getClass());    
    /**
     * Both are created lazily on the first non-root target; null means every file so far went to
     * the file store root.
     */
    private MkdirCommand     createDirCommand;
    private RmdirCommand     removeDirCommand;
    /**
     * Must be set before the first addFile with a non-root directory, because that call decides
     * whether removeDirCommand is created.
     */
    private boolean cleanDirectories = false;
    private boolean isQuiet = false;  // should this command log info statements?
    @Setter
    private boolean isSuperQuiet = false; // should this command log any statements?
    /**
     * Keeps the root-cleaning warning to one per command, however many root files are added.
     */
    private boolean isCleanRootWarningFlag = false; // whether we already made a warning for cleaning the root file system
    
    private InputEncodingElementMapper fileMapper = new InputEncodingElementMapper();

    public void setCleanDirectories(boolean deleteDirs) {
        this.cleanDirectories = deleteDirs;
    }

    public void setQuiet(boolean isQuiet) {
        this.isQuiet = isQuiet;
    }
    
    /**
     * Add a file to be copied to the device.
     * 
     * @param input the file content to upload
     * @param targetDirOrPath target directory on the device
     * @return path of the file on the device
     */
    public String addFile(Input input, String targetDirOrPath) {
        return this.addFile(input, targetDirOrPath, null);
    }

    /**
     * Add a file to be copied to the device.
     * 
     * @param input the file content to upload
     * @param targetDir target directory on the device
     * @param targetFileName name of the file on the device, the input's name is used if null
     * @return path of the file on the device
     */
    public String addFile(Input input, String targetDir, String targetFileName) {
        // The root check and the stored path both use the path returned by
        // Device.prependDefaultFileStore.
        targetDir = Device.prependDefaultFileStore(targetDir);
        if (!Device.isFileStoreRoot(targetDir)) {
            if (createDirCommand == null) {
                createDirCommand = new MkdirCommand();
                if (cleanDirectories) {
                    removeDirCommand = new RmdirCommand();
                    // Errors from the removal are ignored, so a directory that does not exist yet
                    // does not stop the copy.
                    removeDirCommand.setIgnoreErrors(true);
                }
            }
            createDirCommand.addDir(targetDir);
            if (cleanDirectories) {
                removeDirCommand.addDir(targetDir);
            }   
        } else {
            // not a good idea to clean the root file system
            if (cleanDirectories && !isCleanRootWarningFlag) {
                String warningMsg = String.format("Ignoring request to clean the root directory '%s' when running 'copy' with 'cleanDirectories=true'. "
                        + "Use 'delete' instead.", targetDir);
                logger.warn(warningMsg);
                isCleanRootWarningFlag = true;
            }
        }
        String targetFileNameToUse = targetFileName;
        if (targetFileNameToUse == null) {
            // With no explicit name, the input's name is used; getTargetFile keeps only its last
            // segment.
            targetFileNameToUse = input.getName(); 
        }
        String targetPath = getTargetFile(targetFileNameToUse, targetDir);
        /*
          <dp:set-file name="local:///foo/bar.xslt">
            <dp:binary-encoded>
              base64 encoded XSLT stylesheet
            </dp:binary-encoded>
          </dp:set-file>
          here, we only create the set-file element, the dp:binary-encoded is then generated on-the-fly by the streaming parser
         */
        Element setFileElement = createSetFileElement(targetPath);
        // Pairs the element with its input; execute installs this mapper before the request is
        // sent.
        fileMapper.add(setFileElement, input);

        return targetPath;
    }
    
    /**
     * Create the target file path String.
     * 
     * @param sourceFile Name of the source file
     * @param targetDir Target directory
     * @return String path of the target file
     */
    private String getTargetFile(String sourceFile, String targetDir) {
        if (!targetDir.endsWith("/")) {
            targetDir = targetDir + "/";
        }
        
        // File.getName drops leading directories, so "conf/c.xsl" still lands directly in
        // targetDir.
        File fileF = new File(sourceFile);
        String fileName = fileF.getName();
        
        String targetFile = targetDir + fileName;

        return targetFile;
    }
    
    
    private Element createSetFileElement(String targetFile) {
        //  <dp:set-file name="local:///foo/bar.xslt">
        Element setFileElement = new Element("set-file", "http://www.datapower.com/schemas/management");
        setFileElement.setAttribute("name", targetFile);
        // Adding to the request element is what hasFiles, getNumberOfFiles and getRemoteFilePaths
        // read back.
        getRequestElement().addContent(setFileElement);
        return setFileElement;
        
    }

    /**
     * @return true if there is at least 1 file.
     */
    public boolean hasFiles()
    {
        // Counts any child of the request element, not only set-file entries.
        return getRequestElement().getChildren().size() > 0;
    }

    /**
     * Build string for logging.
     * 
     * @return String representation of the message.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        if (this.createDirCommand != null) {
            buf.append("Composite request\n" + createDirCommand.toString() + "\n");
        }

        buf.append(super.toString());

        return buf.toString();

    }
    
    /**
     * @return int number of the files in the upload
     */
    public int getNumberOfFiles() {
        List<Element> files = getRequestElement().getChildren("set-file", DPConst.DP_JDOM_NS);
        return files.size();
    }
    
    public List<String> getRemoteFilePaths() {
        List<Element> files = getRequestElement().getChildren("set-file", DPConst.DP_JDOM_NS);
        List<String> filePaths = new ArrayList<>();
        for (Element fileElt: files) {
            // <dp:set-file name="local:///foo/bar.xslt">
            filePaths.add(fileElt.getAttributeValue("name"));
        }
        
        return filePaths;
    }
    
    /**
     * Only for a command with exactly one file; zero or several throw IllegalStateException.
     */
    public String getRemoteFilePath() {
        List<Element> files = getRequestElement().getChildren("set-file", DPConst.DP_JDOM_NS);
        List<String> filePaths = new ArrayList<>();
        for (Element fileElt: files) {
            // <dp:set-file name="local:///foo/bar.xslt">
            filePaths.add(fileElt.getAttributeValue("name"));
        }
        
        if (filePaths.size() < 1) {
            throw new IllegalStateException("CopyFilesCommand does not have any files");
        }
        if (filePaths.size() > 1) {
            throw new IllegalStateException("CopyFilesCommand contains multiple remote files, which one to return?");
        }
        
        return filePaths.get(0);
    }
    
    /**
     * Copy file(s) to the device.
     * 
     * @param device the device against which to execute this command
     * @return ResultResponse result of the request.
     */
    @Override
    public ResultResponse execute(Device device) {
        if (!hasFiles()) {
            throw new DPBuddyException("You must provide at least one file to upload");
        }
        
        // Must come before executeRequest so each set-file element gets its input's content.
        this.setStreamElementMapper(fileMapper);
        
        // May have more than 1 request if the dirs have
        // not been created/cleared yet
        if (removeDirCommand != null) {
            // Directories are removed, then created, and only then are files sent; removing them
            // after the upload would delete the files just copied.
            removeDirCommand.execute(device);
        }
        
        if (createDirCommand != null) {
            createDirCommand.execute(device);
        }

        // isQuiet hides only the path list; the count below is controlled by isSuperQuiet alone.
        if (!isQuiet) {
            logger.info("File location(s) on the device:\n" + StringUtils.join(getRemoteFilePaths(), ", "));
        }
        
        Document responseDoc = device.executeRequest(this, true);
        ResultResponse dpResponse = new ResultResponse(responseDoc);
        // throws exception if the response is an error
        dpResponse.validate();
        
        if (!this.isSuperQuiet) {
            logger.info( String.format("Copied %d file(s) to the device", getNumberOfFiles()) );
        }
        return dpResponse;
    }

}

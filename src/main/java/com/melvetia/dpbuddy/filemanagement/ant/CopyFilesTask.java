/*
 * Ant task, also driven by command-line options, that gathers local files from filesets and
 * uploads them to device directories in one copy request. executeDPTask combines nested filesets
 * with one built from the dir, includes, excludes and file attributes. For each file it resolves
 * the target directory (fileset toDir, else task toDir, plus the relative subdirectory unless
 * flattening), may transform it first, and adds it to a single CopyFilesCommand. After a
 * successful upload it may flush XML caches and reports an audit event listing the files;
 * transform-only mode stops before anything is sent.
 */
package com.melvetia.dpbuddy.filemanagement.ant;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.audit.AuditEvent;
import com.melvetia.dpbuddy.audit.AuditEventFile;
import com.melvetia.dpbuddy.cache.FlushXMLCacheAntTask;
import com.melvetia.dpbuddy.cache.XMLCacheType;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.filemanagement.CopyFilesCommand;
import com.melvetia.dpbuddy.inpututil.Input;
import com.melvetia.dpbuddy.inpututil.InputFileWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.DirectoryScanner;
import org.kohsuke.args4j.Option;

public class CopyFilesTask extends BaseDPBuddyTask
{
	private boolean isCleanDirectories = false;

	private boolean isFlatten = false;

	private String toDir;

	private String includes;

	private String excludes;

	private File dir;

	/**
	 * When true, files are still scanned and transformed, but nothing is sent, no cache is flushed
	 * and no audit event is reported.
	 */
	private boolean isTransformOnly = false;

	private boolean isFlushCache = false;

	private String domainPatternsString;

	@Option(name = "-domainPatterns", aliases = "-domains", usage = "Comma-delimited list of regular expression patterns defining what domains "
			+ "to apply the command to. Use '.*' for all domains except the default. Use '.*,default' to include the default.")
	public void setDomainPatterns(String domainPatterns)
	{
		this.domainPatternsString = domainPatterns;
	}

	@Override
	protected String getDomainPatterns()
	{
		return this.domainPatternsString;
	}

	/**
	 * Filled by addDPFileset from nested elements; files are added to the copy command fileset by
	 * fileset in this list's order.
	 */
	private final List<TransformableFileSetWithDestinationDir> filesetList = new ArrayList<TransformableFileSetWithDestinationDir>();

	private File fileToCopy;

	public void addDPFileset(TransformableFileSetWithDestinationDir fileset)
	{
		filesetList.add(fileset);
	}

	@Option(name = "-cleanDirectories", handler = BoolOptionHandler.class, usage = "Delete target directories on the device before uploading files.")
	public void setCleanDirectories(boolean cleanDirectories)
	{
		this.isCleanDirectories = cleanDirectories;
	}

	@Option(name = "-flatten", handler = BoolOptionHandler.class, usage = "If true, do not create any subdirectories; create only root directories on the device.")
	public void setFlatten(boolean flatten)
	{
		this.isFlatten = flatten;
	}

	@Option(name = "-toDir", usage = "The target directory for uploaded files on the device.")
	public void setToDir(String toDir)
	{
		this.toDir = toDir;
	}

	/**
	 * @ant.not-required Comma- or space-separated list of patterns of files
	 *                   that must be included in Ant pattern format, e.g.,
	 *                   **&#47;*.*
	 */
	@Option(name = "-includes", usage = "Comma- or space-separated list of patterns of files that must be included in Ant pattern format, e.g, **/*.*")
	public void setIncludes(String includes)
	{
		this.includes = includes;

	}

	@Option(name = "-excludes", usage = "Comma- or space-separated list of patterns of files that must be excluded in Ant pattern format, e.g, **/*.*")
	public void setExcludes(String excludes)
	{
		this.excludes = excludes;
	}

	/**
	 * The directory tree to scan for matching files; required if either
	 * &lt;include&gt; or &lt;exclude&gt; is used.
	 */
	@Option(name = "-dir", usage = "The root of the directory tree of the local files; use it conjunction with -includes option.")
	public void setDir(File dir)
	{
		this.dir = dir;
	}

	@Option(name="-file", usage="File to copy")
	public void setFile(File fileToCopy)
	{
		this.fileToCopy = fileToCopy;
	}

	@Option(name="-flushCache", handler = BoolOptionHandler.class, usage="Flush the document and stylesheet caches for all XML managers after all files are copied.")
	public void setFlushCache(boolean isFlushCache)
	{
		this.isFlushCache = isFlushCache;
	}

	public void setTransformOnly(boolean transformOnly)
	{
		this.isTransformOnly = transformOnly;
	}

	@Override
	public void executeDPTask()
	{
		if (isTransformOnly)
        	logger.info("Executing 'copy' in 'transform-only' mode; files will be transformed, but the command won't be executed");
        
		CopyFilesCommand copyFilesCommand = new CopyFilesCommand();
        copyFilesCommand.setCleanDirectories(isCleanDirectories);
        
        AuditEvent copyAuditEvent = createAuditEvent("copy");
        
        // includes and excludes are resolved against dir, so they are rejected without it; a lone
        // file attribute needs no dir.
        if ((includes != null || excludes != null) && dir == null)
			throw new DPBuddyException("You must specify 'dir' attribute when you provide 'include' or 'exclude'");
		
        // The attribute-based fileset is appended after any nested filesets, for this run only.
        List<TransformableFileSetWithDestinationDir> filesets = new ArrayList<>(filesetList);
        // The attribute fileset is built only when dir or file is set; includes or excludes
        // without dir already failed above.
        if (dir != null || fileToCopy != null)
        	filesets.add(createFileSetFromAttrs());
        
        for (TransformableFileSetWithDestinationDir fileset : filesets)
        {   
            DirectoryScanner dirScanner = fileset.getDirectoryScanner();

            String targetDir = fileset.getToDir();
            // A fileset's own toDir overrides the task-level one; each fileset must end up with
            // one or the task fails.
            if (targetDir == null)
            	targetDir = toDir;
            
            if (targetDir == null)
            	throw new DPBuddyException("You must provide 'toDir' at the task or the fileset level");

            String[] files = dirScanner.getIncludedFiles();
            
			// An empty fileset fails only if that fileset requires a match; otherwise it simply
			// adds nothing.
			if (files.length == 0 && fileset.isMatchRequired())
				throw new DPBuddyException("Could not find any matching files for:\n%s", fileset.toString());

            for (String file : files)
            {
                // getIncludedFiles returns paths relative to the scanner's base directory, so the
                // base is prepended to get the local path.
                String filePath = dirScanner.getBasedir() + System.getProperty("file.separator") + file;
                logger.debug("Adding this file to the upload request: " + filePath);
                
                String fileTargetDir = targetDir;
                // Example: relative file 'xsl/common/a.xsl' with target 'local:/app' goes to
                // 'local:/app/xsl/common'; with flatten it stays 'local:/app'. A file with no
                // parent directory also stays at the target.
                if (!isFlatten)
                {
                    File fileObj = new File(file);
                    String dir = fileObj.getParent();
                    if (dir != null)
                    {
                    	// replace O/S-specific folder delimiter with '/'
                    	dir = dir.replace('\\', '/');
                    	
                    	fileTargetDir += "/" + dir;
                    }
                }
                
                // The audit entry pairs the local file with its full device path, built from the
                // same target directory as the upload.
                copyAuditEvent.addFile(new AuditEventFile(new File(filePath), fileTargetDir + "/" + new File(file).getName()));
                
                logger.debug("Target directory on the device: " + fileTargetDir);
                
                Input inputToUpload;
                File fileToUpload = new File(filePath);

                // With a transform set, the transformed result rather than the file itself is what
                // gets uploaded; the device connection is passed along to the transformer.
                if (fileset.getTransform() != null)
                {
                    // transform the file before uploading
                    inputToUpload = fileTransformer.transformXMLFile(fileToUpload, fileset.getTransform(), getDevice().getDPConnection());
                }
                else
                {
                	inputToUpload = new InputFileWrapper(fileToUpload);
                }
                copyFilesCommand.addFile(inputToUpload, fileTargetDir);
            }
        }
        
        if (isTransformOnly)
        	return;

        // Nothing is sent, flushed or audited when no fileset matched anything.
        if (copyFilesCommand.hasFiles())
        {
        	try
        	{
        		executeRequest(copyFilesCommand);
        	}
        	catch(DPBuddyException e)
        	{
        		// Only failures of the upload itself are flagged for rollback; errors from the
        		// cache flush or audit handling below are not.
        		e.setRollback(true);
        		throw e;
        	}
        	// Caches are flushed only after the upload request returned without an exception.
        	if (isFlushCache)
        		flushCache();
        	
        	if (auditEventHandler != null)
        		auditEventHandler.handleAuditEvent(copyAuditEvent, getDevice());	
        }
        else
        {
        	logger.info("No files matched any of the fileset(s); nothing will be copied to the device");
        }
	}

	private void flushCache() {
		FlushXMLCacheAntTask flushTask = new FlushXMLCacheAntTask();
		flushTask.setProject(this.getProject());
		// XMLCacheType.ALL asks for every cache type to be flushed.
		flushTask.performFlush(getDevice(), XMLCacheType.ALL);
	}

	private TransformableFileSetWithDestinationDir createFileSetFromAttrs()
	{
		// Falls back to the current working directory when dir is not given.
		File rootDir = new File("./");
		
		if (dir != null)
			rootDir = dir;
		
		TransformableFileSetWithDestinationDir filesetFromAttr = new TransformableFileSetWithDestinationDir();
		// A single file sets the fileset's file instead of its dir, and its absolute path is used
		// so it does not depend on a relative base.
		if (fileToCopy == null)
			filesetFromAttr.setDir(rootDir);
		
		if (includes != null)
			filesetFromAttr.setIncludes(includes);
		if (excludes != null)
			filesetFromAttr.setExcludes(excludes);
		if (fileToCopy != null)
			filesetFromAttr.setFile(fileToCopy.getAbsoluteFile());
		
		filesetFromAttr.setProject(this.getProject());
		return filesetFromAttr;
	}
}

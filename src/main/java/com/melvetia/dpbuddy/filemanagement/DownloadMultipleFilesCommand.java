/*
 * Downloads each device file matching a pattern into a local directory and returns one response
 * per file actually fetched. execute asks the device for matching entries (files only), may wipe
 * the local target directory, then for each match builds its local directory with createSaveToDir
 * and fetches it through downloadFile. downloadFile hands the transfer to a single-file download
 * command. Dry-run mode only logs the matched paths. The match-required flag decides whether an
 * empty match throws or just logs.
 */
package com.melvetia.dpbuddy.filemanagement;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.Device;
import com.melvetia.util.FilePathUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DownloadMultipleFilesCommand implements DPCommand<List<FileResponse>>
{
	private final Log logger = LogFactory.getLog(getClass());

	private final String pattern;

	private final File toDir;

	private final boolean isFlatten;

	private boolean isDryRun = false;

	private boolean isMatchRequired = true;

	/**
	 * When set, and not in dry run, the whole toDir tree is deleted before any download, so local
	 * files from earlier runs disappear.
	 */
	private boolean isCleanToDir = false;

	private boolean isPreserveTimestamp = true;

	/**
	 * When set, a file whose local copy exists and is at least as new as the device copy is
	 * skipped and yields no response.
	 */
	private boolean isDownloadIfNewer = false;

	public DownloadMultipleFilesCommand(String pattern, File toDir, boolean isFlatten,
			boolean isPreserveTimestamp, boolean isDownloadIfNewer)
	{
		this.pattern = pattern;
		this.toDir = toDir;
		this.isFlatten = isFlatten;
		this.isPreserveTimestamp = isPreserveTimestamp;
		this.isDownloadIfNewer = isDownloadIfNewer;
	}

	public boolean isDryRun()
	{
		return isDryRun;
	}

	public void setDryRun(boolean isDryRun)
	{
		this.isDryRun = isDryRun;
	}

	public void setMatchRequired(boolean isMatchRequired)
	{
		this.isMatchRequired = isMatchRequired;
	}

	public void setCleanToDir(boolean cleanDirectory)
	{
		this.isCleanToDir = cleanDirectory;
	}

	@Override
	public List<FileResponse> execute(Device device)
	{
		logger.info("Obtaining the list of files to download using pattern '" + pattern + "'");
		boolean filesOnly = true;
		List<DPFileOrDir> filesToDownload = device.fetchMatchingFileInfo(pattern, filesOnly);
		if (!filesToDownload.isEmpty())
		{
			if (isDryRun)
				logger.info("Dry-run mode is set, the files won't actually be downloaded. The following files would be downloaded:");
			// Deletion is inside the non-empty branch, so a pattern that matches nothing never
			// wipes toDir; dry run also leaves it alone.
			if (isCleanToDir && !isDryRun)
			{
				try
				{
					FileUtils.deleteDirectory(toDir);
				} catch (IOException e)
				{
					throw new DPBuddyException("Unable to delete directory '%s' prior to downloading files", e, new Object[]{toDir});
				}
			}
		}
		List<FileResponse> responses = new ArrayList<FileResponse>();

		for (DPFileOrDir fileInfo : filesToDownload)
		{
			if (isDryRun)
			{
				logger.info(fileInfo.getPath());
			}
			else
			{
				File saveToDir = createSaveToDir(fileInfo);
				FileResponse downloadResponse = downloadFile(device, fileInfo, saveToDir);
				// downloadFile returns null for skipped unchanged files, so the result list can be
				// shorter than the match list.
				if (downloadResponse != null)
					responses.add(downloadResponse);
			}
		}
		// Checked after the loop; with no matches the loop did nothing, so this either throws or
		// only logs depending on isMatchRequired.
		if (filesToDownload.isEmpty())
		{
			String noFilesMessage = String.format("Didn't find any files to download using pattern '%s'", pattern);
			if (isMatchRequired)
				throw new DPBuddyException(noFilesMessage);
			else
				logger.info(noFilesMessage);
		}
		return responses;
	}

	private File createSaveToDir(DPFileOrDir dpFile)
	{
		File dirToDownload = toDir;
		if (!isFlatten)
		{
			String dpPath = dpFile.getPath();
			// Without flatten, the device directory part (prefix removed by FilePathUtils, file
			// name dropped by getFullPath, trailing separator kept) is appended directly onto
			// toDir's path with no separator added here.
			dpPath = FilenameUtils.getFullPath(FilePathUtils.removePrefix(dpPath));
			String localPath = toDir.getPath() + dpPath;
			dirToDownload = new File(localPath);
		}
		// Directories are created on demand; forceMkdir also creates any missing parents.
		if (!dirToDownload.exists() && !isDryRun)
		{
			try
			{
				logger.debug("Creating directory " + dirToDownload.getPath() + " to save the file to");
				FileUtils.forceMkdir(dirToDownload);
			} catch (IOException e)
			{
				throw new DPBuddyException("Unable to create directory '%s' to save files to", e, new Object[]{dirToDownload});
			}
		}
		return dirToDownload;
	}

	private FileResponse downloadFile(Device device, DPFileOrDir dpFile, File dirToSaveTo)
	{
		DownloadFileCommand downloadFileCmd = new DownloadFileCommand();

		String destFileName = FilenameUtils.concat(dirToSaveTo.getAbsolutePath(), FilenameUtils.getName(dpFile.getPath()));
		File destFile = new File(destFileName);

		Date dpModifiedTimestamp = dpFile.getModifiedTimestamp();
		// lastModified returns 0 for a missing file, giving the epoch here; the exists() check
		// below keeps that case from being treated as unchanged.
		Date destFileModifiedTimestamp = new Date(destFile.lastModified());
		FileResponse fileDownloadResponse = null;

		// Skips only when download-if-newer is on, the local file exists and the device time is
		// not strictly after the local time; equal times count as unchanged, e.g. device 10:00 and
		// local 10:00 is skipped.
		if (isDownloadIfNewer && destFile.exists() && !dpModifiedTimestamp.after(destFileModifiedTimestamp))
		{
			if (isDownloadIfNewer)
			{
				logger.info(String.format("File '%s' was not downloaded because it didn't change", dpFile.getPath()));
			}
		}
		else
		{
			downloadFileCmd.setToFile(destFileName);
			downloadFileCmd.setFromFile(dpFile.getPath());

			fileDownloadResponse = downloadFileCmd.execute(device);
			// Copying the device timestamp onto the local file is what lets a later
			// download-if-newer run see the two as equal.
			if (isPreserveTimestamp)
				destFile.setLastModified(dpModifiedTimestamp.getTime());
		}
		return fileDownloadResponse;
	}
}

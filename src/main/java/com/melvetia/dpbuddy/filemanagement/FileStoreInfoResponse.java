package com.melvetia.dpbuddy.filemanagement;

import com.melvetia.dpbuddy.BaseResponse;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.jdom2.Document;
import org.jdom2.Element;

public class FileStoreInfoResponse extends BaseResponse {
	
	public FileStoreInfoResponse(Document doc) {
		super(doc);
	}
	
	/**
	 * Find a specific directory
	 * 
	 * @param dirPath the full path, including the file store, to the dir. For example: 'public:/myapp/servers/localhost'
	 * 
	 * @return the directory or null if the directory was not found
	 */
	public DPFileOrDir getDirInfo(String dirPath) {
		// Unix separators are forced so the name matches the device's "/" paths; a root such as
		// "public:/" is cut to "public:" below.
		String normalizedDirPath = FilenameUtils.normalize(dirPath, true);
		if ( normalizedDirPath.endsWith(":/") ) {
			normalizedDirPath = normalizedDirPath.substring(0, normalizedDirPath.length()-1);
		}
		
		String elementName = "directory";
		// A bare file store name ending in ":" is looked up as a location element, not a
		// directory.
		if ( normalizedDirPath.endsWith(":") ) elementName = "location"; //requested location (file store)
		
		// Lookup is an exact match on the name attribute, so the path must be spelled the way the
		// device reports it.
		List<Element> dirElts = JDomUtils.findDPElements(doc, String.format("//%s[@name='%s']", elementName, normalizedDirPath));
		// Two elements with one name are an error rather than a silent pick of the first.
		if ( dirElts.size() > 1 ) throw new IllegalStateException("Found multiple directories with the same path " + normalizedDirPath);
		if ( dirElts.isEmpty() ) return null;
		return new DPFileOrDir(dirElts.get(0));
	}
	
	/**
	 * Find all files matching a given regex pattern.
	 * 
	 * @param patternStr the regex pattern used to find matching files
	 * 
	 * @return the files matching the given pattern
	 */
	public List<DPFileOrDir> findMatching(String patternStr) {
		return findMatching(patternStr, false);
	}
	
	/**
	 * Find all files matching a given regex pattern.
	 * 
	 * @param patternStr the regex pattern used to find matching files
	 * @param filesOnly whether only normal files should be matched, and not directories
	 * 
	 * @return the files and/or directories matching the given pattern
	 */
	public List<DPFileOrDir> findMatching(String patternStr, boolean filesOnly) {
		List<DPFileOrDir> matchedFiles = new ArrayList<DPFileOrDir>();
		// The search always starts from the children of the single filestore element.
		matchFileElts(matchedFiles, preparePattern(patternStr), getFileStoreElement().getChildren(), false);
		
		if ( filesOnly ) {
			List<DPFileOrDir> matchedFilesOnly = new ArrayList<DPFileOrDir>();
			for ( DPFileOrDir file : matchedFiles ) {
				if ( !file.isDirectory() ) matchedFilesOnly.add(file);
			}
			return matchedFilesOnly;
		} else {
			return matchedFiles;
		}
	}
	
	/**
	 * Find all files matching a given regex pattern, but don't add any files in the matching directories. So if a
	 * directory matches, it will be added, but none of its contents will. If a file matches, it will be added.
	 * 
	 * @param patternStr the regex pattern used to find matching files
	 * 
	 * @return the files matching the given pattern
	 */
	public List<DPFileOrDir> findMatchingSkipOverMatchingDirs(String patternStr) {
		List<DPFileOrDir> matchedFiles = new ArrayList<DPFileOrDir>();
		matchFileElts(matchedFiles, preparePattern(patternStr), getFileStoreElement().getChildren(), true);
		return matchedFiles;
	}
	
	private Pattern preparePattern(String patternStr) {
		// "public:/a//b" becomes "public:/a/b" before compiling, so both spellings match the same
		// paths.
		patternStr = patternStr.replace("//", "/"); //user may provide "//" instead of "/"
		return Pattern.compile(patternStr);
	}
	
	/**
	 * Whole-path match via matches(), in pre-order: a matched directory is added before its
	 * contents. Non-matching directories are still descended into, so deeper paths can match. With
	 * skipOverMatchedDirs, a matched directory is entered only if it is a file system root.
	 */
	private void matchFileElts(List<DPFileOrDir> matchedFiles, Pattern pattern, List<Element> fileElts, boolean skipOverMatchedDirs) {
		for ( Element fileElt : fileElts ) {			
			// Other elements are skipped together with everything under them.
			if ( !DPFileOrDir.isValidFileDirElement(fileElt) ) {
				continue;
			}
			
			DPFileOrDir dpFile = new DPFileOrDir(fileElt);
			Matcher matcher = pattern.matcher(dpFile.getPath());
			if ( matcher.matches() ) {
				matchedFiles.add(dpFile);
				if ( dpFile.isDirectory() && ( !skipOverMatchedDirs || dpFile.isFileSystemRoot() ) ) { //file systems are mounted under other file systems
					matchFileElts(matchedFiles, pattern, fileElt.getChildren(), skipOverMatchedDirs);
				}
			} else if ( dpFile.isDirectory() ) {
				matchFileElts(matchedFiles, pattern, fileElt.getChildren(), skipOverMatchedDirs);
			}
		}
	}
	
	/**
	 * Exactly one filestore element is expected; more than one throws.
	 */
	private Element getFileStoreElement() {
		List<Element> filestoreElts = getRequiredResponseElements("dp:filestore");
		if ( filestoreElts.size() > 1 ) throw new DPBuddyException("Encountered multiple 'filestore' elements");
		return filestoreElts.get(0);
	}
}

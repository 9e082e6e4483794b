package com.melvetia.dpbuddy.xmltransform;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPConnection;
import com.melvetia.dpbuddy.ExportImportFileType;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;
import com.melvetia.dpbuddy.xmlutil.XMLInput;
import com.melvetia.dpbuddy.xmlutil.XMLParsingUtils;
import com.melvetia.propmanagement.ExpressionEvaluator;
import com.melvetia.util.AntUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

/**
 * The helper class for transforming files.
 *
 */
public class FileTransformer {

	private final Log logger = LogFactory.getLog(getClass());
	private ExpressionEvaluator expressionEvaluator;
	private Project antProject;

	/**
	 * Crates instance of the transformer
	 * @param antProject the Ant project used to build the file sets from the pattern sets.
	 * @param expressionEvaluator the transformer for property placeholders/expressions.
	 */
	public FileTransformer(Project antProject, ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
		this.antProject = antProject;
	}

	/**
	 * Transforms and persists (overwrites) multiple file pattern sets files according to their transform specifications.
	 * Each file must be XML file.
	 * @param baseDir the base directory for use with file pattern.
	 * @param tranformablePatternSets sets of include/exclude files patterns with corresponding transformations.
	 * @see TransformablePatternSet
	 * @see TransformActionContainer
	 */
	public void transformAndPersistPatternSets(File baseDir, List<TransformablePatternSet> tranformablePatternSets) {
		// Sets are processed in order. A set that matches no file throws, and by then the files of
		// earlier sets have already been overwritten.
		for(TransformablePatternSet tranformablePatternSet:tranformablePatternSets) {
			transformAndPersistPatternSet(baseDir, tranformablePatternSet);
		}
	}

	private void transformAndPersistPatternSet(File baseDir, TransformablePatternSet tranformablePatternSet) {

		logger.debug(String.format("Looking for files to update in %s", baseDir));
		FileSet fileSet = AntUtils.createFileSetFromPatternSet(antProject, baseDir, tranformablePatternSet);
		fileSet.setDir(baseDir);

		DirectoryScanner ds = fileSet.getDirectoryScanner();
		String[] files = ds.getIncludedFiles();

		int transformedFileCount = 0;

		for(String file:files) {
			// Included names are relative to the base directory, so they are joined to its
			// absolute path.
			String filePath = FilenameUtils.concat(baseDir.getAbsolutePath(), file);
			// Zip files are skipped and not counted, so a set that matches only zip files fails
			// the check below.
			if (ExportImportFileType.isZipExtension(new File(filePath))) {
				logger.debug(String.format("Ignoring file '%s' because it's a zip file", filePath));
				continue;
			}
			transformAndPersistFile(new File(filePath), tranformablePatternSet.getTransform());
			transformedFileCount++;
		}

		// Every pattern set must transform at least one file. Otherwise the whole run stops here.
		if (transformedFileCount == 0) {
			throw new DPBuddyException("Provided %s didn't match any of the files. At lease one file must match.", tranformablePatternSet.toString());
		}

	}

	/**
	 * The source file is overwritten in place with the transformed XML.
	 */
	private void transformAndPersistFile(File file, TransformActionContainer transformActionContainer) {
		XMLInput xmlInput = transformXMLFile(file, transformActionContainer);
		saveFile(file, xmlInput);
	}

	/**
	 * Transforms the XML in provided file according to parameters in provided transformation configuration.
	 * See {@link TransformActionContainer} to learn about supported transformations.
	 * @param file the file that will be read, transformed and the result of the transformation will be returned.
	 * The result returned in this file will NOT be saved in this file.
	 * @param transformActionContainer the transform action container to use in conjunction with XML from provided
	 * file.
	 * @return resulting transformed file.
	 */
	public XMLInput transformXMLFile(File file, TransformActionContainer transformActionContainer) {
		logger.info(String.format("Transforming file '%s' ", file.getAbsolutePath()));
		XMLInput xmlInput = transformXMLInput(new XMLInput(file), transformActionContainer);
		return xmlInput;
	}

	public XMLInput transformXMLInput(XMLInput xmlInput, TransformActionContainer transformActionContainer) {
		// Actions run before property resolution, so placeholders in XML inserted by actions are
		// resolved as well.
		xmlInput.transform(transformActionContainer);

		xmlInput.resolveVars(expressionEvaluator);

		String xmlString = JDomUtils.docToCutBase64String(xmlInput.getDocument());
		logger.debug("Transformed XML file after all transformations and property substitution:\n" + xmlString);

		return xmlInput;
	}

	/**
	 * Transforms the XML in provided file according to parameters in provided transformation configuration.
	 * See {@link TransformActionContainer} to learn about supported transformations.
	 * @param file the file that will be read, transformed and the result of the transformation will be returned.
	 * The result returned in this file will NOT be saved in this file.
	 * @param transform the transform action container to use in conjunction with XML from provided
	 * file.
	 * @param dpConnection the DP connection made available to the transform actions
	 * @return resulting transformed file.
	 */
	public XMLInput transformXMLFile(File file,
			TransformActionContainer transform, DPConnection dpConnection) {
		// The connection stays set on the container after this call, so later uses of the same
		// container see it too.
		transform.setDPConnection(dpConnection);
		return transformXMLFile(file, transform);
	}

	public XMLInput transformXMLFileIfTransformProvided(File file,
			TransformActionContainer transform, DPConnection dpConnection) {
		XMLInput resultingFile;
		// With no container the file is only parsed. No actions run and no placeholders are
		// resolved.
		if (transform != null) {
			transform.setDPConnection(dpConnection);
			resultingFile = transformXMLFile(file, transform);
		} else {
			resultingFile = new XMLInput(file);
		}
		return resultingFile;
	}


	/**
	 * Saves the resulting XML of the transformation to the given file.
	 * @param file the file that will be saved.
	 * @param xml the resulting file of the transformation
	 */
	public void saveFile(File file, XMLInput xml) {
		XMLParsingUtils.persistXML(file, xml.getDocument());
	}

}

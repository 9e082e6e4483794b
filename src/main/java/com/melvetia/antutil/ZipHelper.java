/*
 * Runs Ant's Expand and Zip tasks directly from code, each bound to the project given at
 * construction, to extract archives and build them from a directory. unzip can limit extraction to
 * pattern sets. One zip overload adds pattern-filtered file sets to an archive in update mode; the
 * other rebuilds an archive from a whole directory after deleting any existing file.
 */
package com.melvetia.antutil;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.util.AntUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PatternSet;

public class ZipHelper {

   private Log logger = LogFactory.getLog(getClass());
   private Project antProject;

   public ZipHelper(Project antProject) {
      this.antProject = antProject;
   }

   public void unzip(File srcZipFile, File targetDir) {
      unzip(srcZipFile, null, targetDir);
   }

   /**
    * A null list extracts every entry; otherwise each pattern set is added to the Expand task to
    * select entries.
    */
   public void unzip(File srcZipFile, List<? extends PatternSet> patternSets, File targetDir) {

      Expand expandTask = createExpandTask(srcZipFile, targetDir);
      if (patternSets != null) {
         for (PatternSet patternSet : patternSets) {
            expandTask.addPatternset(patternSet);
         }
      }

      expandTask.execute();
   }

   private Expand createExpandTask(File zipFile, File targetDir) {
      Expand expandTask = new Expand();
      expandTask.setTaskName("unzip");
      expandTask.setProject(antProject);
      expandTask.setSrc(zipFile);
      expandTask.setDest(targetDir);
      return expandTask;
   }

   private Zip createZipTask(File zipFile) {
      Zip zipTask = new Zip();
      zipTask.setTaskName("zip");
      zipTask.setProject(antProject);
      zipTask.setDestFile(zipFile);
      return zipTask;
   }

   public void zip(File baseDir, List<? extends PatternSet> patternSets, File zipFile) {
      Zip zipTask = createZipTask(zipFile);
      // Update mode adds to an existing archive instead of replacing it; roundUp false keeps file
      // times as they are instead of rounding them up to an even second.
      zipTask.setUpdate(true);
      zipTask.setRoundUp(false);
      for (PatternSet patternSet : patternSets) {
         FileSet fileSet = AntUtils.createFileSetFromPatternSet(antProject, baseDir, patternSet);
         // Each file set is built over baseDir from its pattern set, with *.zip added to its
         // excludes.
         fileSet.appendExcludes(new String [] { "*.zip"});
         
         zipTask.addFileset(fileSet);
      }

      zipTask.execute();
   }

   public void zip(File baseDir, File destZipFile) {
      logger.debug("Zipping up the content of " + baseDir.getAbsolutePath()
            + "\n" + "Destination file: " + destZipFile.getAbsolutePath());
      if (destZipFile.exists()) {
         // Remove the existing archive so it is created from scratch
         try {
            // Deleting first means the archive holds only the current directory content; a failed
            // delete is rethrown as DPBuddyException.
            Files.delete(destZipFile.toPath());
         } catch (IOException e) {
            throw new DPBuddyException(e);
         }
      }

      Zip zipTask = createZipTask(destZipFile);
      zipTask.setBasedir(baseDir);
      zipTask.execute();
   }
}

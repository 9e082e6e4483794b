/*
 * An Ant FileSet that also carries an optional transform container and a match-required flag. It
 * keeps its own copies of the includes, excludes and file values so that toString can describe the
 * set.
 */
package com.melvetia.dpbuddy.filemanagement.ant;

import com.melvetia.dpbuddy.xmltransform.TransformActionContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.types.FileSet;

public class TransformableFileSet extends FileSet {
    private TransformActionContainer transformActionContainer;
    private boolean isMatchRequired = true;
    private String includes;
    private String excludes;
    private File file;

    /**
     * Passes the current container to createTransformOnlyIfNull and stores the result. The nested
     * transform element and getTransform therefore refer to the same object.
     */
    public TransformActionContainer createTransform() {
        transformActionContainer = TransformActionContainer.createTransformOnlyIfNull(transformActionContainer);
        return transformActionContainer;
    }

    public TransformActionContainer getTransform() {
        return transformActionContainer;
    }

    public void setTransform(TransformActionContainer transformActionContainer) {
        this.transformActionContainer = transformActionContainer;
    }

    public boolean isMatchRequired() {
        return isMatchRequired;
    }

    public void setMatchRequired(boolean isMatchRequired) {
        this.isMatchRequired = isMatchRequired;
    }

    @Override
    public synchronized void setIncludes(String includes) {
        // The super call keeps Ant's own pattern handling. The copy kept here is read only by
        // toString.
        super.setIncludes(includes);
        this.includes = includes;
    }

    @Override
    public synchronized void setExcludes(String excludes) {
        super.setExcludes(excludes);
        this.excludes = excludes;
    }

    @Override
    public synchronized void setFile(File file) {
        super.setFile(file);
        this.file = file;
    }

    /**
     * Joins only the values that were set, separated by spaces. For example, dir /data with
     * includes "*.xml" gives "Root dir: /data Includes: *.xml". With nothing set it gives an empty
     * string.
     */
    @Override
    public String toString() {
        File dir = getDir();
        List<String> pieces = new ArrayList<>();
        StringBuilder buf = new StringBuilder();
        if (dir != null) {
            pieces.add("Root dir: " + dir.getAbsolutePath());
        }
        if (includes != null) {
            pieces.add("Includes: " + includes);
        }
        if (excludes != null) {
            pieces.add("Excludes: " + excludes);
        }
        if (file != null) {
            pieces.add("File: " + file.getAbsolutePath());
        }
        return StringUtils.join(pieces, " ");
    }

}

package com.melvetia.dpbuddy.export;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.ObjectListParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Class ExportObject is an object to be exported
 */
public class ExportObject extends DPObject
{
    public static final String ALL_CLASSES = "all-classes";
    public static final String ALL_OBJECTS = "all-objects";

    /**
     * The objects to export, the pattern is string "clazz:objectName". 
     * Use .* for includeClass or includeObject to generically match all possible names. 
     */
    private List<DPObject> objectPatterns = new ArrayList<>();

    /**
     * List of objects to exclude
     */
    private List<DPObject> excludePatterns = new ArrayList<>(); 

    /**
     * Whether or not to reference objects
     */
    private Boolean refObjects = true;

    /**
     * Whether or not to reference files
     */
    private Boolean refFiles = true;
    
    /**
     * Whether or not to include debug information
     */
    private Boolean includeDebug = false;   
    
    /**
     * Read by isAllObjects, which treats it as true only while no object patterns have been added.
     */
    private boolean allObjects = false;

    public ExportObject() {}
    
    public ExportObject(DPObject dpObject) {
        super(dpObject);
    }

    /**
     * The three flags are stored as given, including null; the other constructors keep the
     * defaults: refObjects and refFiles true, includeDebug false.
     */
    public ExportObject(String clazz, String name, Boolean refObjects, Boolean refFiles, Boolean includeDebug) 
    {
        this(clazz, name);
        this.refObjects = refObjects;
        this.refFiles = refFiles;
        this.includeDebug = includeDebug;
    }

    public ExportObject(String clazz, String name) 
    {
        super(clazz, name);
    }
    
    /**
     * Set object pattern as passed through ANT build files. objectList is a comma, space
     * or newline separated list of objects. The objType must directly precede
     * the object name, either separated by a space or just "no space" in total
     * objType:objname objType: objname2 objType:objname2 objType: objname2
     * 
     * Separator between objType and objName should be colon ":" but space is acceptable, I guess
     */
    public void setObjects(String includeObjectsList) 
    {
        List<DPObject> objs = ObjectListParser.parsePatternList(includeObjectsList);
        // Appends rather than replaces, so repeated calls add to the patterns already collected.
        this.objectPatterns.addAll(objs);
    }
    
    /**
     * Set object pattern as passed through ANT build files. objectList is a comma, space
     * or newline separated list of objects. The objType must directly precede
     * the object name, either separated by a space or just "no space" in total
     * objType:objname objType: objname2 objType:objname2 objType: objname2
     * 
     * Separator between objType and objName should be colon ":" but space is acceptable, I guess
     */
    public void setExclude(String excludeObjectsList) 
    {   
        List<DPObject> objs = ObjectListParser.parsePatternList(excludeObjectsList);
        this.excludePatterns.addAll(objs);
    }
    
    /** 
     * Get the list of object patterns to be exported, including this object itself if it is not empty.
     */
    public List<DPObject> getObjects() {
        // Works on a copy, so appending this object never changes objectPatterns; this object goes
        // last and only when super.isEmpty() is false.
        List<DPObject> objs = new ArrayList<>(objectPatterns);
        if (!super.isEmpty()) {
            objs.add(this);
        }
        return objs;
    }
    
    public void setObjects(List<DPObject> objectPatterns) {
        // Keeps the caller's list itself; later setObjects(String) calls add to that same list.
        this.objectPatterns = objectPatterns;
    }
    
    public List<DPObject> getExclude() {
        return excludePatterns;
    }
    
    public void setExclude(List<DPObject> excludePatterns) {
        this.excludePatterns = excludePatterns;
    }

    /**
     * Set all objects - export all objects in the domain
     */
    private void setAllObjects(boolean allObjects) {
        this.allObjects = allObjects;
    }

    /**
     * Whether or not to return referenced objects
     * @return get whether or not to reference objects
     */
    public Boolean getRefObjects() {
        return refObjects;
    }
    
    /**
     * Whether or not to return referenced objects
     * @param refObjects whether or not to reference objects
     */
    public void setRefObjects(Boolean refObjects) {
        this.refObjects = refObjects;
    }
    
    /**
     * Whether or not to get referenced files
     * @return whether or not to reference files
     */
    public Boolean getRefFiles() {
        return refFiles;
    }
    
    /**
     * Whether or not to get referenced files
     * @param refFiles whether or not to reference files
     */
    public void setRefFiles(Boolean refFiles) {
        this.refFiles = refFiles;
    }
    
    /**
     * Whether or not to include debug, etc...
     * @return include debug
     */
    public Boolean getIncludeDebug() {
        return includeDebug;
    }
    
    /**
     * Whether or not to include debug, etc...
     * @param includeDebug include debug
     */
    public void setIncludeDebug(Boolean includeDebug) {
        this.includeDebug = includeDebug;
    }
    
    /**
     * Whether all objects should be exported 
     */
    public boolean isAllObjects()
    {
        // technically all objects is all classes with a name pattern of everything
        String includeAllPattern = ".*";
        // Class and name count only as a pair: both null, both the ALL_ constants ignoring case,
        // or both exactly ".*". A ".*" class with a specific name is not all objects.
        String clazz = getClazz();
        String object = getName();

        // Any explicit pattern turns this off, even when the class and name below would match.
        if (!objectPatterns.isEmpty()) {
            return false;
        }
        
        // note, if 'allObjects' is set or if clazz and object defaulted to null, exporting all objects
        return allObjects 
               || (clazz == null && object == null) 
               || (clazz != null && clazz.equalsIgnoreCase(ALL_CLASSES)
                        && object != null && object.equalsIgnoreCase(ALL_OBJECTS))
               || (clazz != null && clazz.equals(includeAllPattern)
                        && object != null && object.equals(includeAllPattern));
    }
    
    public ExportObject copyAsAllObjectsExportObject()
    {
        // Only the three flags are carried over; object and exclude patterns are not, so
        // isAllObjects on the copy returns true.
        ExportObject allObjExportObject = new ExportObject(ALL_CLASSES, ALL_OBJECTS);
        allObjExportObject.populateFlags(this);
        return allObjExportObject;
    }
    
    public static ExportObject createAllObjectsExportObject() {
        // The flags keep their defaults: refObjects and refFiles true, includeDebug false.
        return new ExportObject(ALL_CLASSES, ALL_OBJECTS);
    }

    /**
     * Boxed values are copied directly, so a null flag in the source stays null here.
     */
    public void populateFlags(ExportObject anotherExportObject) 
    {
        // set the related flags the same as another export object
        setRefObjects(anotherExportObject.getRefObjects());
        setRefFiles(anotherExportObject.getRefFiles());
        setIncludeDebug(anotherExportObject.getIncludeDebug());
    }
}

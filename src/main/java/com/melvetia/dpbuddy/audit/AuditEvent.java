/*
 * Records one audited action against a device connection (the action, the local OS user, a
 * creation timestamp, optional release and environment labels, plus affected objects and files)
 * and renders it in three forms. toXMLElement and toJson both call the shared builder toXmlOrJson
 * with only one target set, and addToContainer writes each value to whichever target is non-null.
 * asJsonEvents instead splits the record into one structured event per object or file, all tagged
 * with a single random change id. fromXMLElement rebuilds an event from the XML form, which
 * urlEquals and domainEquals then compare by host and by domain.
 */
package com.melvetia.dpbuddy.audit;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPConnection;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.DeviceFactoryImpl;
import com.melvetia.dpbuddy.event.EventCreator;
import com.melvetia.dpbuddy.event.EventUtils;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;
import com.melvetia.eventmodel.Event;
import com.melvetia.eventmodel.EventType;
import com.melvetia.util.JsonGsonUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.jdom2.Element;

public class AuditEvent {
    
    /**
     * Used for the XML timestamp here and for the lastModified attribute in AuditEventFile; the
     * JSON side uses the ISO string from JsonGsonUtils instead.
     */
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    /**
     * Element and property names written by toXmlOrJson; fromXMLElement reads several of them back
     * as string literals, so a name changed here must be changed there too.
     */
    public static final String LOCAL_USERNAME_NAME = "localUserName";
    public static final String RELEASE_INFO = "releaseInfo";
    public static final String TIMESTAMP_NAME = "timestamp";
    public static final String DP_URL_NAME = "dpUrl";
    public static final String DP_USERNAME_NAME = "dpUserName";
    public static final String DEVICENAME_NAME = "deviceName";
    public static final String DOMAIN_NAME = "domain";
    public static final String ACTION_NAME = "action";
    public static final String AFFECTED_OBJECTS_NAME = "objects";
    
    private String localUserName;
    /**
     * Set once at construction, so it records when the event object was created, not when it is
     * written.
     */
    private final Date timestamp;
    private String releaseInfo;
    private DPConnection dpConnection;
    private Device device;
    private String action;
    private String environmentLabel;
    
    /**
     * Starts empty so the size checks below never see null; setObjects(List) stores the caller's
     * list without copying, so later changes to that list show up in the output.
     */
    private List<? extends DPObject> objects = new ArrayList<DPObject>();
    /**
     * In asJsonEvents each entry becomes its own event.
     */
    private final List<AuditEventFile> auditEventFiles = new ArrayList<AuditEventFile>();
    /**
     * Not part of the XML record; createAuditJsonEvent adds it as "archive_file" to every JSON
     * event.
     */
    private AuditEventFile archiveFile;
    
    /**
     * Leaves device and connection null, so toXmlOrJson throws IllegalStateException and
     * createAuditJsonEvent cannot run until an event built by the other constructor is used.
     */
    public AuditEvent() {
        this.timestamp = new Date();
        localUserName = System.getProperty("user.name");
    }
    
    /**
     * The connection is captured once here, so the XML domain comes from this connection while
     * JSON events read the device's current domain each time they are built.
     */
    public AuditEvent(Device device, String action) {
        this();
        this.device = device;
        this.dpConnection = device.getDPConnection();
        this.action = action;
    }

    public DPConnection getDPConnection() {
        return dpConnection;
    }

    public void setObjects(List<? extends DPObject> dpObjects) {
        objects = dpObjects;
    }
    
    /**
     * The set is copied, so output order follows the set's iteration order at the time of the
     * call.
     */
    public void setObjects(Set<? extends DPObject> dpObjects) {
        objects = new ArrayList<DPObject>(dpObjects);
    }
    
    public void addFile(AuditEventFile auditEventFile) {
        auditEventFiles.add(auditEventFile);
    }
    
    public void setArchiveFile(AuditEventFile archiveFile) {
        this.archiveFile = archiveFile;
    }
    
    public void setReleaseInfo(String releaseInfo) {
        this.releaseInfo = releaseInfo;
    }

    public String getEnvironmentLabel() {
        return environmentLabel;
    }

    public void setEnvironmentLabel(String environmentLabel) {
        this.environmentLabel = environmentLabel;
    }

    /**
     * AuditLog appends these "event" elements under its "events" root.
     */
    public Element toXMLElement() {
        Element eventElt = new Element("event");
        
        toXmlOrJson(eventElt, null);
        
        return eventElt;
    }
    
    private JsonObject toJson() {
        JsonObject jsonObj = new JsonObject();
        toXmlOrJson(null, jsonObj);
        return jsonObj;
    }
    
    /**
     * Either argument may be null. The timestamp goes out twice: the ISO string only to JSON and
     * the TIMESTAMP_FORMAT pattern only to XML, because each call passes null for the other
     * target.
     */
    private void toXmlOrJson(Element eventElt, JsonObject eventJsonObj) {
        String isoTimestampString = JsonGsonUtils.dateToIsoStr(timestamp);
        addToContainer(null, eventJsonObj, TIMESTAMP_NAME, isoTimestampString);

        String timestampString = new SimpleDateFormat(TIMESTAMP_FORMAT).format(timestamp);
        addToContainer(eventElt, null, TIMESTAMP_NAME, timestampString);
        
        addToContainer(eventElt, eventJsonObj, ACTION_NAME, action);
        addToContainer(eventElt, eventJsonObj, LOCAL_USERNAME_NAME, localUserName);
        if (releaseInfo != null) {
            addToContainer(eventElt, eventJsonObj, RELEASE_INFO, releaseInfo);
        }
        
        // This check runs after action, user and release info are already written, so on failure
        // the target is left partly filled.
        if (dpConnection == null) {
            throw new IllegalStateException("dpConnection must be set, it is null!");
        }

        // deviceName is optional; fromXMLElement reads it with getChildText, which yields null
        // when the element is absent.
        if (dpConnection.getDeviceName() != null) {
            addToContainer(eventElt, eventJsonObj, DEVICENAME_NAME, dpConnection.getDeviceName());
        }
        addToContainer(eventElt, eventJsonObj, DP_URL_NAME, dpConnection.getUrl());
        
        addToContainer(eventElt, eventJsonObj, DOMAIN_NAME, dpConnection.getDomain());
        addToContainer(eventElt, eventJsonObj, DP_USERNAME_NAME, dpConnection.getUsername());
        
        // Objects are wrapped in one "objects" element in XML and in a same-named array in JSON;
        // nothing is written when the list is empty.
        if (objects.size() > 0) {
            if (eventElt != null) {
                Element affectedObjectElt = new Element(AFFECTED_OBJECTS_NAME);
                eventElt.addContent(affectedObjectElt);
                for (DPObject dpObject : objects) {
                    affectedObjectElt.addContent(dpObject.toXML());
                }
            }
            if (eventJsonObj != null) {
                JsonArray arr = new JsonArray();
                for (DPObject dpObject : objects) {
                    arr.add(dpObject.toJson());
                }
                eventJsonObj.add(AFFECTED_OBJECTS_NAME, arr);
            }
        }
        // Files are nested the same way under "files", each rendered by AuditEventFile.
        if (auditEventFiles.size() > 0) {
            if (eventElt != null) {
                Element filesElt = new Element("files");
                eventElt.addContent(filesElt);
                
                for (AuditEventFile auditEventFile : auditEventFiles) {
                    filesElt.addContent(auditEventFile.toXML());
                }
            }
            if (eventJsonObj != null) {
                JsonArray arr = new JsonArray();
                for (AuditEventFile auditEventFile : auditEventFiles) {
                    arr.add(auditEventFile.toJson());
                }
                eventJsonObj.add("files", arr);
            }
        }
    }


    /**
     * All events returned by one call share a change_id. For example, 2 objects and 1 file give 3
     * events: each object event gets its details through populateJson into the DP section, and the
     * file event carries a "file" property. With no objects and no files, one bare event is
     * returned.
     */
    public List<Event> asJsonEvents() {
        List<Event> events = new ArrayList<Event>();
        
        // All events that share object(s) or file(s) in a single transaction will have the same id
        String changeId = genUniqueId();
        if (objects.size() > 0) {
            // Generating event per object, i.e. 3 objects produces 3 events
            for (DPObject dpObject : objects) {
                Event event = createAuditJsonEvent(changeId);
                JsonObject dpJson = EventUtils.getDpJson(event);
                dpObject.populateJson(dpJson);
                events.add(event);
            }            
        }

        if (auditEventFiles.size() > 0) {
            for (AuditEventFile auditEventFile : auditEventFiles) {
                Event event = createAuditJsonEvent(changeId);
                event.json().add("file", auditEventFile.toJson());
                events.add(event);
            }
        }
        
        // Generating event with no affected objects, e.g. exportDomain 
        if (objects.size() == 0 && auditEventFiles.size() == 0) {
            Event event = createAuditJsonEvent(changeId);
            events.add(event);
        }
        return events;
    }

    /**
     * A random UUID with its hyphens removed gives 32 hex characters.
     */
    private String genUniqueId() {
        return StringUtils.remove(UUID.randomUUID().toString(), '-');
    }

    /**
     * Create an audit event and set the change id.
     * @param changeId - unique ID to identify groups of events, e.g. 5 files were created from 
     *                   a single transaction, so they should get the same ID
     */
    private Event createAuditJsonEvent(String changeId) {
        // Needs a non-null device; the type and category that createDataPowerEvent sets are
        // replaced with "dp.audit". Optional fields are added only when non-null, so they are
        // absent keys rather than JSON nulls.
        EventCreator eventCreator = new EventCreator();
        Event event = eventCreator.createDataPowerEvent(device, device.getCurrentDomain(), EventType.AUDIT_CHANGE);
        
        event.setType("dp.audit");
        event.setCategory("dp.audit");
        
        JsonObject json = event.json();
        
        json.addProperty("change_id", changeId);
        json.addProperty("action", action);
        json.addProperty("user", dpConnection.getUsername());
        if (localUserName != null) {
            json.addProperty("local_user", localUserName);
        }
        if (releaseInfo != null) {
            json.addProperty("release_info", releaseInfo);
        }
        if (environmentLabel != null) {
            json.addProperty("environment", environmentLabel);
        }
        if (archiveFile != null) {
            json.add("archive_file", archiveFile.toJson());
        }
        return event;
    }

    /**
     * Gson stores a null val as JSON null, e.g. when the connection's domain is null.
     */
    private void addToContainer(Element parentElt, JsonObject parentJsonObj, String name, String val) {
        if (parentElt != null) {
            addElt(parentElt, name, val);
        }
        if (parentJsonObj != null) {
            parentJsonObj.addProperty(name, val);
        }
    }
    
    private Element addElt(Element parent, String name, String text) {
        return JDomUtils.addOrUpdateElement(parent, name, text);
    }
    
    public boolean urlEquals(String url) {
        URL urlToCompareWith;
        try {
            urlToCompareWith = new URL(url);
        } catch (MalformedURLException e) {
            throw new DPBuddyException("Malformed URL %s", e, new Object[]{url});
        }
        URL eventUrl;
        try {
            eventUrl = new URL(dpConnection.getUrl());
        } catch (MalformedURLException e) {
            throw new DPBuddyException("Audit event contains malformed URL %s !", e,
                    new Object[]{dpConnection.getUrl()});
        }
        return eventUrl.getHost().equalsIgnoreCase(urlToCompareWith.getHost());
    }
    
    /**
     * Case-insensitive; a null argument gives false.
     */
    public boolean domainEquals(String domain) {
        return dpConnection.getDomain().equalsIgnoreCase(domain);
    }

    public void setLocalUserName(String localUserName) {
        this.localUserName = localUserName;
    }

    /**
     * Restores only the identity fields: the password is passed as null, the timestamp becomes
     * now, and objects, files and release info are not read. A new Device is obtained from the
     * factory on each call.
     */
    public static AuditEvent fromXMLElement(Element eventElt) {
        String localUserName = JDomUtils.getRequiredChildElementValue(eventElt, "localUserName");
        String dpUsername = JDomUtils.getRequiredChildElementValue(eventElt, "dpUserName");
        String dpUrl = JDomUtils.getRequiredChildElementValue(eventElt, "dpUrl");
        String deviceName = eventElt.getChildText("deviceName");
        String domain = JDomUtils.getRequiredChildElementValue(eventElt, "domain");
        String action = JDomUtils.getRequiredChildElementValue(eventElt, "action");
        DPConnection dpConnection = new DPConnection(deviceName, dpUrl, domain, dpUsername, null);
        Device device = DeviceFactoryImpl.newInstance().getDevice(dpConnection);
        AuditEvent event = new AuditEvent(device, action);
        
        event.setLocalUserName(localUserName);
        return event;
    
    }

}

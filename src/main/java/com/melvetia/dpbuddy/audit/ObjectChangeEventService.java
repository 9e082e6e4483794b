package com.melvetia.dpbuddy.audit;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.filemanagement.CopyFilesCommand;
import com.melvetia.dpbuddy.filemanagement.DownloadFileCommand;
import com.melvetia.dpbuddy.filemanagement.FileResponse;
import com.melvetia.dpbuddy.inpututil.InputStringWrapper;
import com.melvetia.util.JsonJacksonUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service for interacting with object change events. Object change events are stored as JSON files on the device.
 */
public class ObjectChangeEventService {
    private final Log logger = LogFactory.getLog(getClass());
    public static final String DP_CHANGES_DIR  = "local://changes/";

    /**
     * Upload the specified object change event to the device.
     * @param event ObjectChangeEvent to upload.
     * @param device Device to upload to.
     */

    public void upload(ObjectChangeEvent event, Device device) {
        // A single event is wrapped in a set so both overloads share one path and send their files
        // through a single copy command.
        HashSet<ObjectChangeEvent> events = new HashSet<>();
        events.add(event);
        upload(events, device);
    }

    /**
     * Upload the specified set of object change events to the device.
     * @param events Set of events to upload.
     * @param device Device to upload to.
     */
    public void upload(Set<ObjectChangeEvent> events, Device device) {
        // One copy command gathers every event file and is executed once after the loop. The quiet
        // flags keep per-file output down.
        CopyFilesCommand copyFilesCommand = new CopyFilesCommand();
        copyFilesCommand.setQuiet(true);
        copyFilesCommand.setSuperQuiet(true);

        // Each object change event gets its own file on DP:
        for (ObjectChangeEvent event : events) {
            // create file name.
            String fileName = event.type() + "-" + event.name();
            // The name is type-name.json, the same form fileNameFromTypeName builds.
            // findChangeEvent only finds what this loop wrote while both stay in step. For
            // example, type "imported" and name "configVersion" give
            // "imported-configVersion.json".
            fileName = fileName + ".json";

            // update the user name of the event to reflect the credentials used on the Device:
            if (event.dpUserName() == null) {
                // The user name is only filled when unset, and it is written into the caller's
                // event object. It must happen before serialize so the JSON carries it.
                event.dpUserName(device.getDPConnection().getUsername());
            }

            String content = serialize(event);

            InputStringWrapper pseudoFile = new InputStringWrapper(content, fileName);
            String dpFilePath = copyFilesCommand.addFile(pseudoFile, DP_CHANGES_DIR);
            logger.debug(String.format("Created object changed event '%s':\n %s", dpFilePath, content));
        }
        // Runs even for an empty set, in which case no files were added.
        copyFilesCommand.execute(device);
    }

    /**
     * Download the object change event for the specified configuration object.
     * @param device Device to fetch the event from.
     * @param dpo Object to fetch a change event for.
     * @return ObjectChangeEvent for the specified configuration object.
     */

    public ObjectChangeEvent findChangeEvent(Device device, DPObject dpo) {
        // construct DownloadFileCommand to fetch the diff file:
        DownloadFileCommand getFileCmd = new DownloadFileCommand();
        // The path must match the naming used by upload, otherwise the event written there is
        // never found.
        getFileCmd.setFromFile(dpPathFromTypeName(dpo.getClazz(), dpo.getName()));

        // fetch the diff file:
        FileResponse fileResponse;
        // Any DPBuddyException from the download is reported as null, so callers cannot tell a
        // missing event from another device error.
        try {
            fileResponse = getFileCmd.execute(device);
        } catch (DPBuddyException e) {
            return null;
        }
        // A null response also yields null.
        ObjectChangeEvent event = null;
        if (fileResponse != null) {
            try {
                event = JsonJacksonUtils.deserialize(fileResponse.getFileContentAsString(),
                        ObjectChangeEvent.class);
            } catch (DPBuddyException e) {
                // Content that cannot be parsed as an ObjectChangeEvent is also reported as null.
                return null;
            }
        }
        return event;
    }

    private String serialize(ObjectChangeEvent event) {
        return JsonJacksonUtils.serialize(event);
    }

    /**
     * Construct a DataPower file system path (i.e., local://changes/imported-configVersion.json) from a
     * configuration object type (i.e., 'imported') and name (i.e., 'configVersion'). This method does not validate
     * the input values and produces a path based simply on concatenation.
     * @param type Object type (config class).
     * @param name Name of the configuration object.
     * @return A String representation of a local DataPower path for the diff file for the specified object.
     */
    public static String dpPathFromTypeName(String type, String name) {
        return DP_CHANGES_DIR + fileNameFromTypeName(type, name);
    }

    /**
     * Construct a file name (i.e., imported-configVersion.json) from a configuration object type (i.e., 'imported')
     * and name (i.e., 'configVersion'). This method does not validate the inputs and simply produces a
     * concatenated string.
     * @param type Object type (config class).
     * @param name Name of the configuration object.
     * @return The file name of the diff file for the specified object.
     */
    public static String fileNameFromTypeName(String type, String name) {
        return type + "-" + name + ".json";
    }
}

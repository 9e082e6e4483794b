// Part of the DataPower XML management stand-in used by the tests: get-file, set-file,
// get-filestore and the CreateDir, RemoveDir and DeleteFile actions, on the files in DeviceState.
package dpstandin;

import static dpstandin.DataPowerStandIn.childText;
import static dpstandin.DataPowerStandIn.textChild;

import dpstandin.DataPowerStandIn.Call;
import dpstandin.DataPowerStandIn.Fault;
import dpstandin.DeviceState.Domain;
import dpstandin.DeviceState.FileEntry;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Serves get-file, set-file and get-filestore, plus the CreateDir, RemoveDir and DeleteFile
 * actions, by reading and changing the per-domain directories and files held in DeviceState. Each
 * path is normalized through DeviceState before lookup, a write first checks that the parent
 * directory exists, and the filestore listing recurses through the owning domain's dirs and files
 * by matching each entry's parent path. Actions throw IllegalArgumentException on failure,
 * get-filestore turns a bad location into a Fault, and set-file answers each element with its own
 * dp:result.
 */
final class FilesHandler {
    private FilesHandler() {
    }

    static void register(DataPowerStandIn dp) {
        dp.op("get-file", FilesHandler::getFile);
        dp.op("set-file", FilesHandler::setFiles);
        dp.op("get-filestore", FilesHandler::getFileStore);
        dp.action("CreateDir", FilesHandler::createDir);
        dp.action("RemoveDir", FilesHandler::removeDir);
        dp.action("DeleteFile", FilesHandler::deleteFile);
    }

    /** A missing file is answered with a failed dp:result rather than a fault: the audit log code treats that as "no file yet". */
    private static void getFile(Call call) {
        String name = call.op.getAttribute("name");
        FileEntry entry = call.state.file(call.domain, DeviceState.normalize(name));
        if (entry == null) {
            call.error("Cannot read file '" + name + "': the file does not exist");
            return;
        }
        Element file = call.addDp("file");
        file.setAttribute("name", name);
        file.setTextContent(Base64.getEncoder().encodeToString(entry.data));
    }

    /** One dp:result per set-file element of the request. */
    private static void setFiles(Call call) {
        for (Element setFile : DataPowerStandIn.children((Element) call.op.getParentNode(), "set-file")) {
            try {
                String path = DeviceState.normalize(setFile.getAttribute("name"));
                if (DeviceState.isRoot(path) || !call.state.dirExists(call.domain, DeviceState.parent(path))) {
                    throw new IllegalArgumentException("Cannot create file '" + path + "': directory '" + DeviceState.parent(path) + "' does not exist");
                }
                byte[] data = Base64.getMimeDecoder().decode(setFile.getTextContent().trim());
                call.state.writeFile(call.domain, path, data, System.currentTimeMillis());
                call.ok();
            } catch (IllegalArgumentException e) {
                call.error(e.getMessage());
            }
        }
    }

    private static void getFileStore(Call call) {
        String location = call.op.getAttribute("location");
        List<String> stores;
        try {
            stores = location.isEmpty() ? DeviceState.STORES : List.of(DeviceState.store(DeviceState.normalize(location)));
        } catch (IllegalArgumentException e) {
            throw new Fault(e.getMessage());
        }
        Element filestore = call.addDp("filestore");
        for (String store : stores) {
            Element loc = textChild(filestore, "location", null);
            loc.setAttribute("name", store);
            loc.setAttribute("list", "true");
            listDir(call.state.owner(call.domain, store), store, loc);
        }
    }

    private static void listDir(Domain owner, String dir, Element parent) {
        for (String sub : owner.dirs) {
            if (DeviceState.parent(sub).equals(dir)) {
                Element dirElt = textChild(parent, "directory", null);
                dirElt.setAttribute("name", sub);
                dirElt.setAttribute("list", "true");
                listDir(owner, sub, dirElt);
            }
        }
        for (Map.Entry<String, FileEntry> file : owner.files.entrySet()) {
            if (DeviceState.parent(file.getKey()).equals(dir)) {
                Element fileElt = textChild(parent, "file", null);
                fileElt.setAttribute("name", file.getKey().substring(file.getKey().lastIndexOf('/') + 1));
                textChild(fileElt, "size", Integer.toString(file.getValue().data.length));
                textChild(fileElt, "modified", DeviceState.formatModified(file.getValue().modified));
            }
        }
    }

    private static void createDir(Call call, Element action) {
        String dir = DeviceState.normalize(childText(action, "Dir"));
        if (call.state.dirExists(call.domain, dir) || call.state.file(call.domain, dir) != null) {
            throw new IllegalArgumentException("Cannot create directory '" + dir + "': duplicate file name");
        }
        call.state.mkdirs(call.domain, dir);
    }

    private static void removeDir(Call call, Element action) {
        String dir = DeviceState.normalize(childText(action, "Dir"));
        if (DeviceState.isRoot(dir)) {
            throw new IllegalArgumentException("Cannot remove the file store root '" + dir + "'");
        }
        if (!call.state.dirExists(call.domain, dir)) {
            throw new IllegalArgumentException("Directory '" + dir + "' does not exist");
        }
        Domain owner = call.state.owner(call.domain, dir);
        owner.dirs.removeIf(d -> d.equals(dir) || d.startsWith(dir + "/"));
        owner.files.keySet().removeIf(f -> f.startsWith(dir + "/"));
    }

    private static void deleteFile(Call call, Element action) {
        String file = DeviceState.normalize(childText(action, "File"));
        if (call.state.owner(call.domain, file).files.remove(file) == null) {
            throw new IllegalArgumentException("File '" + file + "' does not exist");
        }
    }
}

// Part of the DataPower XML management stand-in used by the tests: get-status, computed from DeviceState.
package dpstandin;

import static dpstandin.DataPowerStandIn.textChild;

import dpstandin.DataPowerStandIn.Call;
import dpstandin.DataPowerStandIn.Fault;
import dpstandin.DeviceState.Domain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * Answers get-status by switching on the class attribute to one builder per supported class. Each
 * builder appends rows of name/value children under dp:status, computed from DeviceState rather
 * than from live counters, and an unknown class raises a Fault.
 */
final class StatusHandler {
    private StatusHandler() {
    }

    static void register(DataPowerStandIn dp) {
        dp.op("get-status", StatusHandler::getStatus);
    }

    private static void getStatus(Call call) {
        String cls = call.op.getAttribute("class");
        Element status = call.addDp("status");
        switch (cls) {
            case "ObjectStatus" -> objectStatus(call, status);
            case "DomainStatus" -> domainStatus(call, status);
            case "ServicesStatus" -> servicesStatus(call, status);
            case "FilesystemStatus" -> filesystemStatus(call, status);
            case "Version" -> version(call, status);
            case "DomainCheckpointStatus" -> checkpointStatus(call, status);
            case "LogTargetStatus" -> logTargetStatus(call, status);
            default -> throw new Fault("Invalid status class '" + cls + "'");
        }
    }

    /** Appends a status element with name/value children. */
    private static Element row(Element status, String name, String... nameValues) {
        Element row = textChild(status, name, null);
        for (int i = 0; i < nameValues.length; i += 2) {
            textChild(row, nameValues[i], nameValues[i + 1]);
        }
        return row;
    }

    private static void objectStatus(Call call, Element status) {
        for (Element obj : call.domain.objects.values()) {
            // EventCode and ErrorCode are fixed here whatever the object's state, where a real
            // appliance reports the object's actual event and error codes.
            row(status, "ObjectStatus", "Class", DataPowerStandIn.local(obj), "OpState", call.state.opState(call.domain, obj),
                    "AdminState", DeviceState.enabled(obj) ? "enabled" : "disabled", "Name", obj.getAttribute("name"),
                    "EventCode", "0x00000000", "ErrorCode", "", "ConfigState", call.state.configState(call.domain, obj));
        }
    }

    /** All domains, whichever domain asks. */
    private static void domainStatus(Call call, Element status) {
        for (Domain d : call.state.domains()) {
            boolean saveNeeded = !d.saved.keySet().equals(d.objects.keySet())
                    || d.objects.values().stream().anyMatch(o -> !call.state.configState(d, o).equals("saved"));
            row(status, "DomainStatus", "Domain", d.name, "SaveNeeded", saveNeeded ? "on" : "off",
                    "TraceEnabled", "off", "DebugEnabled", "off", "ProbeEnabled", "off", "DiagEnabled", "off",
                    "QuiesceState", d.quiesced ? "quiesced" : "");
        }
    }

    /** One row per port of each up object that listens on one (its own LocalPort or a referenced handler's). */
    private static void servicesStatus(Call call, Element status) {
        for (Element obj : call.domain.objects.values()) {
            if (!call.state.opState(call.domain, obj).equals("up")) {
                continue;
            }
            String ip = DataPowerStandIn.childText(obj, "LocalAddress");
            for (String port : call.state.ports(call.domain, obj)) {
                row(status, "ServicesStatus", "LocalPort", port, "ServiceClass", DataPowerStandIn.local(obj),
                        "ServiceName", obj.getAttribute("name"), "LocalIP", ip == null || ip.isEmpty() ? "0.0.0.0" : ip);
            }
        }
    }

    private static void filesystemStatus(Call call, Element status) {
        long encrypted = 0;
        long temporary = 0;
        for (Domain d : call.state.domains()) {
            for (var file : d.files.entrySet()) {
                String store = DeviceState.store(file.getKey());
                if (store.equals("temporary:") || store.equals("logtemp:")) {
                    temporary += file.getValue().data.length;
                } else {
                    encrypted += file.getValue().data.length;
                }
            }
        }
        // One capacityMb figure is the total of every store here, and used space counts only file
        // bytes rounded up to whole megabytes, so a single byte in temporary: leaves capacityMb
        // minus 1 free.
        long total = call.state.capacityMb;
        row(status, "FilesystemStatus", "FreeEncrypted", Long.toString(total - mb(encrypted)), "TotalEncrypted", Long.toString(total),
                "FreeTemporary", Long.toString(total - mb(temporary)), "TotalTemporary", Long.toString(total),
                "FreeInternal", Long.toString(total - mb(encrypted)), "TotalInternal", Long.toString(total));
    }

    private static long mb(long bytes) {
        return (bytes + 1024 * 1024 - 1) / (1024 * 1024);
    }

    private static void version(Call call, Element status) {
        row(status, "Version", "Version", call.state.firmware, "Build", call.state.firmware.replaceAll("\\D", ""),
                "MachineType", "dpstandin", "ModelType", "stand-in");
    }

    private static void checkpointStatus(Call call, Element status) {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss zzz");
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (DeviceState.Checkpoint chk : call.domain.checkpoints) {
            row(status, "DomainCheckpointStatus", "Domain", call.domain.name, "ChkName", chk.name,
                    "Date", date.format(new Date(chk.time)), "Time", time.format(new Date(chk.time)));
        }
    }

    private static void logTargetStatus(Call call, Element status) {
        for (Element obj : call.domain.objects.values()) {
            if (DataPowerStandIn.local(obj).equals("LogTarget")) {
                row(status, "LogTargetStatus", "LogTarget", obj.getAttribute("name"),
                        "Status", call.state.opState(call.domain, obj).equals("up") ? "active" : "inactive",
                        "EventsProcessed", Integer.toString(LogsHandler.entriesFor(call, obj.getAttribute("name")).size()));
            }
        }
    }
}

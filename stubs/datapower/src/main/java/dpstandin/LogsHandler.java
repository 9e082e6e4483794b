// Part of the DataPower XML management stand-in used by the tests: get-log, SendLogEvent, SetLogLevel.
package dpstandin;

import static dpstandin.DataPowerStandIn.childText;
import static dpstandin.DataPowerStandIn.textChild;

import dpstandin.DataPowerStandIn.Call;
import dpstandin.DataPowerStandIn.Fault;
import dpstandin.DeviceState.LogEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Serves get-log and the two log actions from the current domain's in-memory log in DeviceState.
 * entriesFor returns the whole log for default-log, and otherwise the entries that match any
 * LogEvents subscription of the named LogTarget, by class or "all" and by a level rank at or below
 * its Priority; the actions check levels through level before appending.
 */
final class LogsHandler {
    private LogsHandler() {
    }

    static void register(DataPowerStandIn dp) {
        dp.op("get-log", LogsHandler::getLog);
        dp.action("SendLogEvent", LogsHandler::sendLogEvent);
        dp.action("SetLogLevel", LogsHandler::setLogLevel);
    }

    private static void getLog(Call call) {
        Element log = call.addDp("log");
        String target = call.op.getAttribute("name");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        for (LogEntry e : entriesFor(call, target.isEmpty() ? "default-log" : target)) {
            Element entry = textChild(log, "log-entry", null);
            entry.setAttribute("domain", call.domain.name);
            textChild(entry, "date", format.format(new Date(e.utc)));
            textChild(entry, "time", format.format(new Date(e.utc))).setAttribute("utc", Long.toString(e.utc));
            textChild(entry, "type", e.type);
            textChild(entry, "class", e.cls);
            textChild(entry, "object", e.object);
            textChild(entry, "level", e.level);
            textChild(entry, "transaction", Long.toString(e.transaction));
            // The client is fixed here for every entry, where a real appliance reports each
            // transaction's client address.
            textChild(entry, "client", "127.0.0.1");
            textChild(entry, "message", e.message);
        }
    }

    /** Entries of the domain a log target receives: default-log gets all, a LogTarget those its LogEvents subscribe to. */
    static List<LogEntry> entriesFor(Call call, String target) {
        if (target.equals("default-log")) {
            return call.domain.log;
        }
        Element logTarget = call.state.object(call.domain, "LogTarget", target);
        if (logTarget == null) {
            throw new Fault("Log target '" + target + "' does not exist");
        }
        List<LogEntry> entries = new ArrayList<>();
        for (LogEntry e : call.domain.log) {
            for (Element sub : DataPowerStandIn.children(logTarget, "LogEvents")) {
                String category = childText(sub, "Class");
                if (("all".equals(category) || category != null && category.equals(e.type))
                        && DeviceState.levelRank(e.level) <= DeviceState.levelRank(childText(sub, "Priority"))) {
                    entries.add(e);
                    break;
                }
            }
        }
        return entries;
    }

    private static String level(String level) {
        if (DeviceState.levelRank(level) < 0) {
            throw new IllegalArgumentException("Invalid log level '" + level + "'");
        }
        return level;
    }

    private static void sendLogEvent(Call call, Element action) {
        String category = childText(action, "LogType");
        call.state.log(call.domain, level(childText(action, "GenLogLevel")), category == null ? "all" : category, null, null,
                childText(action, "LogEvent"));
    }

    private static void setLogLevel(Call call, Element action) {
        call.domain.logLevel = level(childText(action, "LogLevel"));
        call.state.log(call.domain, "notice", "mgmt", null, null, "Log level set to " + call.domain.logLevel);
    }
}

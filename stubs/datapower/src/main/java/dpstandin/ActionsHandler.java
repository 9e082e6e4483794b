// Part of the DataPower XML management stand-in used by the tests: do-action (one dp:result per
// action) and the device/domain actions: save, checkpoints, restart/reset, quiesce, connectivity
// tests, cache flushes, Shutdown, ApplyPatch, SecureBackup/SecureRestore, WsrrSynchronize, ExecConfig.
package dpstandin;

import static dpstandin.DataPowerStandIn.childText;

import dpstandin.DataPowerStandIn.Action;
import dpstandin.DataPowerStandIn.Call;
import dpstandin.DeviceState.Checkpoint;
import dpstandin.DeviceState.Domain;
import dpstandin.DeviceState.FileEntry;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

final class ActionsHandler {
    private ActionsHandler() {
    }

    static void register(DataPowerStandIn dp) {
        dp.op("do-action", call -> doAction(dp, call));
        dp.action("SaveConfig", (call, a) -> {
            call.domain.saved = call.state.copy(call.domain.objects);
            call.state.log(call.domain, "notice", "mgmt", null, null, "Domain configuration saved");
        });
        dp.action("SaveCheckpoint", ActionsHandler::saveCheckpoint);
        dp.action("RemoveCheckpoint", (call, a) -> call.domain.checkpoints.remove(checkpoint(call, a)));
        dp.action("RollbackCheckpoint", (call, a) -> {
            Checkpoint chk = checkpoint(call, a);
            call.domain.saved = call.state.copy(chk.objects);
            restart(call.state, call.domain);
        });
        dp.action("RestartThisDomain", (call, a) -> restart(call.state, call.domain));
        dp.action("ResetThisDomain", ActionsHandler::reset);
        dp.action("ServiceQuiesce", (call, a) -> quiesceService(call, a, true));
        dp.action("ServiceUnquiesce", (call, a) -> quiesceService(call, a, false));
        dp.action("DomainQuiesce", (call, a) -> quiesceDomain(call, a, true));
        dp.action("DomainUnquiesce", (call, a) -> quiesceDomain(call, a, false));
        // Ping never sends a packet in this stub: it only checks that RemoteHost is a loopback
        // name or address and fails for any other host, while the DataPower Ping action tries to
        // reach whatever host it is given.
        dp.action("Ping", (call, a) -> requireLocal(childText(a, "RemoteHost")));
        dp.action("TCPConnectionTest", ActionsHandler::tcpConnectionTest);
        // These flush actions and WsrrSynchronize change nothing in this stub. They only check
        // that the named object exists, when a class and name are given, and write a log entry. On
        // the device they empty the cache or synchronize with the registry.
        dp.action("FlushDocumentCache", (call, a) -> objectAction(call, a, "XMLManager", "XMLManager"));
        dp.action("FlushStylesheetCache", (call, a) -> objectAction(call, a, "XMLManager", "XMLManager"));
        dp.action("FlushAAACache", (call, a) -> objectAction(call, a, "AAAPolicy", "PolicyName"));
        dp.action("WsrrSynchronize", (call, a) -> objectAction(call, a, "WSRRSubscription", "WSRRSubscription"));
        dp.action("Shutdown", ActionsHandler::shutdown);
        dp.action("ApplyPatch", ActionsHandler::applyPatch);
        dp.action("SecureBackup", ActionsHandler::secureBackup);
        dp.action("SecureRestore", ActionsHandler::secureRestore);
        dp.action("ExecConfig", ActionsHandler::execConfig);
    }

    private static void doAction(DataPowerStandIn dp, Call call) {
        for (Element action : DataPowerStandIn.children(call.op, null)) {
            String name = DataPowerStandIn.local(action);
            Action handler = dp.action(name);
            if (handler == null && name.matches("Flush\\w+Cache")) {
                handler = (c, a) -> objectAction(c, a, null, null);
            }
            try {
                if (handler == null) {
                    throw new IllegalArgumentException("Invalid action '" + name + "'");
                }
                handler.run(call, action);
                call.ok();
            } catch (Exception e) {
                call.error(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
    }

    static Element requireObject(DeviceState state, Domain d, String cls, String name) {
        Element obj = state.object(d, cls, name);
        if (obj == null) {
            throw new IllegalArgumentException(cls + " '" + name + "' does not exist in domain '" + d.name + "'");
        }
        return obj;
    }

    // ---- configuration lifecycle ----

    private static void saveCheckpoint(Call call, Element action) {
        String name = childText(action, "ChkName");
        if (call.domain.checkpoints.stream().anyMatch(c -> c.name.equals(name))) {
            throw new IllegalArgumentException("Checkpoint '" + name + "' already exists");
        }
        String max = childText(call.state.object(call.state.domain(DeviceState.DEFAULT), "Domain", call.domain.name), "MaxChkpoints");
        int maxCheckpoints = max == null || max.isEmpty() ? 3 : Integer.parseInt(max);
        if (call.domain.checkpoints.size() >= maxCheckpoints) {
            throw new IllegalArgumentException("Cannot save checkpoint '" + name + "': the domain already has the maximum of "
                    + maxCheckpoints + " checkpoints");
        }
        call.domain.checkpoints.add(new Checkpoint(name, System.currentTimeMillis(), call.state.copy(call.domain.objects)));
        call.state.log(call.domain, "notice", "mgmt", null, null, "Checkpoint '" + name + "' saved");
    }

    private static Checkpoint checkpoint(Call call, Element action) {
        String name = childText(action, "ChkName");
        return call.domain.checkpoints.stream().filter(c -> c.name.equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Checkpoint '" + name + "' does not exist"));
    }

    /** Reloads the saved configuration and clears quiesce state. */
    static void restart(DeviceState state, Domain d) {
        d.objects = state.copy(d.saved);
        d.quiescedObjects.clear();
        d.quiesced = false;
        if (d.name.equals(DeviceState.DEFAULT)) {
            state.syncDomains();
        }
        state.log(d, "notice", "mgmt", null, null, "Domain '" + d.name + "' restarted");
    }

    private static void reset(Call call, Element action) {
        if (call.domain.name.equals(DeviceState.DEFAULT)) {
            throw new IllegalArgumentException("The default domain cannot be reset");
        }
        call.domain.objects.clear();
        call.domain.quiescedObjects.clear();
        call.domain.quiesced = false;
        call.state.log(call.domain, "notice", "mgmt", null, null, "Domain '" + call.domain.name + "' reset");
    }

    // ---- quiesce ----

    private static void quiesceService(Call call, Element action, boolean quiesce) {
        String cls = childText(action, "type");
        String name = childText(action, "name");
        Element obj = call.domain.objects.values().stream()
                .filter(o -> o.getAttribute("name").equals(name) && (cls == null || DataPowerStandIn.local(o).equals(cls)))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Object " + cls + " '" + name + "' does not exist"));
        boolean service = childText(obj, "LocalPort") != null
                || call.state.references(call.domain, obj).stream().anyMatch(r -> childText(r, "LocalPort") != null);
        if (!service) {
            throw new IllegalArgumentException("Invalid action: " + DataPowerStandIn.local(action) + " is not supported by "
                    + DataPowerStandIn.local(obj) + " '" + name + "'");
        }
        if (quiesce) {
            call.domain.quiescedObjects.add(DeviceState.key(obj));
        } else {
            call.domain.quiescedObjects.remove(DeviceState.key(obj));
        }
        call.state.log(call.domain, "notice", "mgmt", DataPowerStandIn.local(obj), name, quiesce ? "Quiesced" : "Unquiesced");
    }

    private static void quiesceDomain(Call call, Element action, boolean quiesce) {
        String name = childText(action, "name");
        Domain target = call.state.domain(name);
        if (target == null) {
            throw new IllegalArgumentException("Domain '" + name + "' does not exist");
        }
        target.quiesced = quiesce;
        call.state.log(target, "notice", "mgmt", "Domain", name, quiesce ? "Domain quiesced" : "Domain unquiesced");
    }

    // ---- connectivity and caches ----

    /** Only loopback hosts are ever contacted; host names other than localhost are not resolved. */
    static void requireLocal(String host) {
        if (host == null || !host.matches("(?i)localhost|127(\\.\\d{1,3}){3}|\\[?::1]?|\\[?0:0:0:0:0:0:0:1]?")) {
            throw new IllegalArgumentException("Host '" + host + "' is not reachable (the stand-in reaches localhost only)");
        }
    }

    /**
     * The device can test a connection to any host, but this stub refuses every non-loopback host
     * before it opens a socket.
     */
    private static void tcpConnectionTest(Call call, Element action) throws Exception {
        String host = childText(action, "RemoteHost");
        requireLocal(host);
        int port = Integer.parseInt(childText(action, "RemotePort"));
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host.replaceAll("[\\[\\]]", ""), port), 3000);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("TCP connection to " + host + ":" + port + " failed: " + e.getMessage());
        }
    }

    /** An action on an object (XML manager cache, AAA policy cache, WSRR subscription) requires that object to exist. */
    private static void objectAction(Call call, Element action, String cls, String param) {
        String name = param == null ? null : childText(action, param);
        if (cls != null && name != null) {
            requireObject(call.state, call.domain, cls, name);
        }
        call.state.log(call.domain, "notice", "mgmt", cls, name, DataPowerStandIn.local(action) + " done");
    }

    // ---- device ----

    private static void shutdown(Call call, Element action) {
        String mode = childText(action, "Mode");
        if (mode != null && !mode.matches("reload|reboot|halt")) {
            throw new IllegalArgumentException("Invalid shutdown mode '" + mode + "'");
        }
        reboot(call.state, "Shutdown (" + mode + ")");
    }

    /** Every domain comes back with its saved configuration. */
    private static void reboot(DeviceState state, String reason) {
        restart(state, state.domain(DeviceState.DEFAULT));
        for (Domain d : state.domains()) {
            if (!d.name.equals(DeviceState.DEFAULT)) {
                restart(state, d);
            }
        }
        state.log(state.domain(DeviceState.DEFAULT), "notice", "system", null, null, reason);
    }

    /**
     * No firmware is installed in this stub. The file name without its last extension is recorded
     * as the firmware, so a file named a.b.img gives a.b, and then all domains restart. The device
     * installs the image instead.
     */
    private static void applyPatch(Call call, Element action) {
        String path = DeviceState.normalize(childText(action, "File"));
        if (call.state.file(call.domain, path) == null) {
            throw new IllegalArgumentException("Firmware file '" + path + "' does not exist");
        }
        if (!"true".equals(childText(action, "AcceptLicense"))) {
            throw new IllegalArgumentException("The firmware license must be accepted");
        }
        String file = path.substring(path.lastIndexOf('/') + 1);
        call.state.firmware = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
        reboot(call.state, "Firmware " + call.state.firmware + " applied");
    }

    private static final String BACKUP_MANIFEST = "backupmanifest.xml";

    /** Writes a backup of all domains (objects and local: files) into the destination directory. */
    private static void secureBackup(Call call, Element action) {
        Domain dflt = call.state.domain(DeviceState.DEFAULT);
        requireObject(call.state, dflt, "CryptoCertificate", childText(action, "cert"));
        String dir = DeviceState.normalize(childText(action, "destination"));
        call.state.mkdirs(call.domain, dir);
        byte[] backup = ConfigHandler.backup(call, call.state.domains(), false, false);
        call.state.writeFile(call.domain, dir + "/" + BACKUP_MANIFEST, backup, System.currentTimeMillis());
    }

    /** Restores every domain of a backup written by SecureBackup and uploaded to the source directory. */
    private static void secureRestore(Call call, Element action) {
        requireObject(call.state, call.state.domain(DeviceState.DEFAULT), "CryptoIdentCred", childText(action, "cred"));
        String path = DeviceState.normalize(childText(action, "source") + "/" + BACKUP_MANIFEST);
        FileEntry manifest = call.state.file(call.domain, path);
        if (manifest == null) {
            throw new IllegalArgumentException("Secure backup manifest '" + path + "' does not exist");
        }
        ConfigHandler.restore(call, manifest.data, false, null, true, true, true, false, null);
    }

    // ---- ExecConfig ----

    /** Runs the "copy [-f] from to [xmlManager]" lines of the script (the XML manager must exist); other CLI lines are only logged. */
    private static void execConfig(Call call, Element action) throws Exception {
        String scriptPath = DeviceState.normalize(childText(action, "URL"));
        FileEntry script = call.state.file(call.domain, scriptPath);
        if (script == null) {
            throw new IllegalArgumentException("Script '" + scriptPath + "' does not exist");
        }
        for (String line : new String(script.data, StandardCharsets.UTF_8).split("\\R")) {
            String[] tokens = line.trim().split("\\s+");
            if (tokens[0].isEmpty() || tokens[0].startsWith("#")) {
                continue;
            }
            if (!tokens[0].equals("copy")) {
                call.state.log(call.domain, "warn", "cli", null, null, "CLI command not interpreted by the stand-in: " + line.trim());
                continue;
            }
            boolean force = tokens.length > 1 && tokens[1].equals("-f");
            int from = force ? 2 : 1;
            if (tokens.length < from + 2) {
                throw new IllegalArgumentException("Invalid copy command: " + line.trim());
            }
            String source = tokens[from];
            if (tokens.length > from + 2) {
                requireObject(call.state, call.domain, "XMLManager", tokens[from + 2]);
            }
            boolean inStore = DeviceState.STORES.contains(source.substring(0, source.indexOf(':') + 1).toLowerCase());
            byte[] data = inStore ? read(call, source) : fetch(source);
            String target = DeviceState.normalize(tokens[from + 1]);
            if (!force && call.state.file(call.domain, target) != null) {
                throw new IllegalArgumentException("Cannot copy to '" + target + "': the file exists");
            }
            call.state.writeFile(call.domain, target, data, System.currentTimeMillis());
            call.state.log(call.domain, "notice", "cli", null, null, "Copied " + source + " to " + target);
        }
    }

    private static byte[] read(Call call, String path) {
        FileEntry entry = call.state.file(call.domain, DeviceState.normalize(path));
        if (entry == null) {
            throw new IllegalArgumentException("Cannot copy '" + path + "': the file does not exist");
        }
        return entry.data;
    }

    /**
     * Only plain http URLs on a loopback host can be fetched in this stub, while the device's copy
     * also accepts other schemes such as https.
     */
    private static byte[] fetch(String url) throws Exception {
        URI uri = URI.create(url);
        if (!"http".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("Cannot copy from '" + url + "': only http is supported by the stand-in");
        }
        requireLocal(uri.getHost());
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(10000);
        try {
            if (conn.getResponseCode() != 200) {
                throw new IllegalArgumentException("Cannot copy from '" + url + "': HTTP status " + conn.getResponseCode());
            }
            return conn.getInputStream().readAllBytes();
        } finally {
            conn.disconnect();
        }
    }
}

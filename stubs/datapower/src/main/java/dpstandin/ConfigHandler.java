// Part of the DataPower XML management stand-in used by the tests: set-config, modify-config,
// del-config, get-config, do-import/do-restore and do-export/do-backup on the objects and files
// in DeviceState. Packages are <datapower-configuration> documents (export.xml inside a ZIP).
package dpstandin;

import static dpstandin.DataPowerStandIn.children;
import static dpstandin.DataPowerStandIn.firstChild;
import static dpstandin.DataPowerStandIn.isTrue;
import static dpstandin.DataPowerStandIn.local;
import static dpstandin.DataPowerStandIn.textChild;

import dpstandin.DataPowerStandIn.Call;
import dpstandin.DataPowerStandIn.Fault;
import dpstandin.DeviceState.Domain;
import dpstandin.DeviceState.FileEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class ConfigHandler {
    private ConfigHandler() {
    }

    static void register(DataPowerStandIn dp) {
        dp.op("set-config", call -> setConfig(call, false));
        dp.op("modify-config", call -> setConfig(call, true));
        dp.op("del-config", ConfigHandler::delConfig);
        dp.op("get-config", ConfigHandler::getConfig);
        dp.op("do-import", call -> doImport(call, false));
        dp.op("do-restore", call -> doImport(call, true));
        dp.op("do-export", ConfigHandler::doExport);
        dp.op("do-backup", ConfigHandler::doBackup);
    }

    private static void checkPlacement(Domain d, String cls, String name) {
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Object of class " + cls + " has no name");
        }
        if (cls.equals("Domain") && !d.name.equals(DeviceState.DEFAULT)) {
            throw new IllegalArgumentException("Domain '" + name + "' can only be configured in the default domain");
        }
    }

    /** One dp:result for the request; modify merges the given children into the existing object. */
    private static void setConfig(Call call, boolean modify) {
        List<String> errors = new ArrayList<>();
        for (Element obj : children(call.op, null)) {
            String cls = local(obj);
            String name = obj.getAttribute("name");
            try {
                // The device checks each object against its configuration schema. This stub stores
                // any class with whatever children it is given, and rejects only an empty name or
                // a Domain outside the default domain.
                checkPlacement(call.domain, cls, name);
                if (modify) {
                    Element merged = (Element) ActionsHandler.requireObject(call.state, call.domain, cls, name).cloneNode(true);
                    Set<String> given = new HashSet<>();
                    children(obj, null).forEach(c -> given.add(local(c)));
                    children(merged, null).stream().filter(c -> given.contains(local(c))).forEach(merged::removeChild);
                    children(obj, null).forEach(c -> merged.appendChild(call.state.plainCopy(c)));
                    call.state.setObject(call.domain, merged);
                } else {
                    call.state.setObject(call.domain, obj);
                }
                call.state.log(call.domain, "notice", "mgmt", cls, name, modify ? "Configuration modified" : "Configuration set");
            } catch (IllegalArgumentException e) {
                errors.add(e.getMessage());
            }
        }
        if (errors.isEmpty()) {
            call.ok();
        } else {
            call.error(errors.toArray(new String[0]));
        }
    }

    /** One dp:result per object, in request order; an object another object refers to is "in use". */
    private static void delConfig(Call call) {
        for (Element obj : children(call.op, null)) {
            String cls = local(obj);
            String name = obj.getAttribute("name");
            try {
                ActionsHandler.requireObject(call.state, call.domain, cls, name);
                if (cls.equals("Domain") && name.equals(DeviceState.DEFAULT)) {
                    throw new IllegalArgumentException("The default domain cannot be deleted");
                }
                List<String> users = new ArrayList<>();
                call.state.usersOf(call.domain, cls, name).forEach(u -> users.add(local(u) + " '" + u.getAttribute("name") + "'"));
                if (!users.isEmpty()) {
                    throw new IllegalArgumentException("Cannot delete " + cls + " '" + name + "', it is in use by: " + String.join(", ", users));
                }
                call.state.deleteObject(call.domain, cls, name);
                call.state.log(call.domain, "notice", "mgmt", cls, name, "Configuration deleted");
                call.ok();
            } catch (IllegalArgumentException e) {
                call.error(e.getMessage());
            }
        }
    }

    private static void getConfig(Call call) {
        String cls = call.op.getAttribute("class");
        String name = call.op.getAttribute("name");
        Element config = call.addDp("config");
        for (Element obj : call.domain.objects.values()) {
            if ((cls.isEmpty() || local(obj).equals(cls)) && (name.isEmpty() || obj.getAttribute("name").equals(name))) {
                config.appendChild(call.out.importNode(obj, true));
            }
        }
        if (!name.isEmpty() && !config.hasChildNodes()) {
            throw new Fault("Object " + cls + " '" + name + "' does not exist");
        }
    }

    /**
     * Here the deployment policy only has to exist and changes nothing. The device uses the
     * policy's rules to filter or modify the configuration it imports.
     */
    private static void requirePolicy(Call call) {
        String policy = call.op.getAttribute("deployment-policy");
        if (!policy.isEmpty() && call.domain.objects.values().stream()
                .noneMatch(o -> o.getAttribute("name").equals(policy) && local(o).contains("DeploymentPolicy"))) {
            throw new Fault("Deployment policy '" + policy + "' does not exist");
        }
    }

    // ---- export and backup ----

    private static boolean isZip(Element op) {
        return "ZIP".equalsIgnoreCase(op.getAttribute("format"));
    }

    private static void doExport(Call call) {
        requirePolicy(call);
        Map<String, Element> source = isTrue(call.op, "persisted", false) ? call.domain.saved : call.domain.objects;
        Map<String, Element> selected = new LinkedHashMap<>();
        Set<String> files = new TreeSet<>();
        for (Element o : children(call.op, "object")) {
            if (o.getAttribute("class").equalsIgnoreCase("all-classes") && o.getAttribute("name").equalsIgnoreCase("all-objects")) {
                selected.putAll(source);
                continue;
            }
            Element obj = source.get(DeviceState.key(o.getAttribute("class"), o.getAttribute("name")));
            if (obj == null) {
                throw new Fault("Object " + o.getAttribute("class") + " '" + o.getAttribute("name") + "' does not exist");
            }
            select(call, obj, source, selected, files, isTrue(o, "ref-objects", false), isTrue(o, "ref-files", false));
        }
        if (isTrue(call.op, "all-files", false)) {
            files.addAll(localFiles(call.domain));
        }
        Document doc = newPackage(call);
        Map<String, byte[]> entries = isZip(call.op) ? new LinkedHashMap<>() : null;
        addSection(call, doc.getDocumentElement(), call.domain, selected.values(), files, entries, "");
        call.addDp("file").setTextContent(Base64.getEncoder().encodeToString(finish(doc, entries)));
    }

    /** Adds the object and, when asked, the objects (recursively) and files it refers to. */
    private static void select(Call call, Element obj, Map<String, Element> source, Map<String, Element> selected, Set<String> files,
            boolean refObjects, boolean refFiles) {
        if (selected.put(DeviceState.key(obj), obj) != null) {
            return;
        }
        for (Element child : children(obj, null)) {
            String text = child.getTextContent().trim();
            Element ref = child.hasAttribute("class") ? source.get(DeviceState.key(child.getAttribute("class"), text)) : null;
            if (refObjects && ref != null) {
                select(call, ref, source, selected, files, true, refFiles);
            }
            if (refFiles && text.matches("[a-z]+:/.*") && DeviceState.STORES.contains(text.substring(0, text.indexOf(':') + 1))
                    && call.state.file(call.domain, DeviceState.normalize(text)) != null) {
                files.add(DeviceState.normalize(text));
            }
        }
    }

    private static List<String> localFiles(Domain d) {
        List<String> files = new ArrayList<>();
        d.files.keySet().stream().filter(f -> f.startsWith("local:")).forEach(files::add);
        return files;
    }

    private static void doBackup(Call call) {
        requirePolicy(call);
        List<Domain> domains = new ArrayList<>();
        for (Element d : children(call.op, "domain")) {
            Domain domain = call.state.domain(d.getAttribute("name"));
            if (domain == null) {
                throw new Fault("Domain '" + d.getAttribute("name") + "' does not exist");
            }
            domains.add(domain);
        }
        byte[] backup = backup(call, domains.isEmpty() ? call.state.domains() : domains, isTrue(call.op, "persisted", false), isZip(call.op));
        call.addDp("file").setTextContent(Base64.getEncoder().encodeToString(backup));
    }

    /** A package with a domains/domain section (objects and local: files) per domain. */
    static byte[] backup(Call call, Collection<Domain> domains, boolean persisted, boolean zip) {
        Document doc = newPackage(call);
        Element domainsElt = textChild(doc.getDocumentElement(), "domains", null);
        Map<String, byte[]> entries = zip ? new LinkedHashMap<>() : null;
        for (Domain d : domains) {
            Element section = textChild(domainsElt, "domain", null);
            section.setAttribute("name", d.name);
            addSection(call, section, d, (persisted ? d.saved : d.objects).values(), localFiles(d), entries, d.name + "/");
        }
        return finish(doc, entries);
    }

    private static Document newPackage(Call call) {
        Document doc = DataPowerStandIn.newDocument();
        Element root = (Element) doc.appendChild(doc.createElementNS(null, "datapower-configuration"));
        root.setAttribute("version", "3");
        Element details = textChild(root, "export-details", null);
        textChild(details, "user", call.user);
        textChild(details, "domain", call.domain.name);
        textChild(details, "current-date", OffsetDateTime.now().toString());
        return doc;
    }

    /** Adds configuration and files; file content goes into the ZIP entries, or inline as base64 when there is no ZIP. */
    private static void addSection(Call call, Element parent, Domain d, Collection<Element> objects, Collection<String> files,
            Map<String, byte[]> entries, String prefix) {
        Element config = textChild(parent, "configuration", null);
        config.setAttribute("domain", d.name);
        objects.forEach(o -> config.appendChild(parent.getOwnerDocument().importNode(o, true)));
        Element filesElt = textChild(parent, "files", null);
        for (String path : files) {
            FileEntry entry = call.state.file(d, path);
            String src = prefix + path.replaceFirst(":/?", "/");
            Element file = textChild(filesElt, "file", entries == null ? Base64.getEncoder().encodeToString(entry.data) : null);
            file.setAttribute("name", path.replaceFirst(":/?", ":///"));
            file.setAttribute("src", src);
            file.setAttribute("location", DeviceState.store(path).replace(":", ""));
            if (entries != null) {
                entries.put(src, entry.data);
            }
        }
    }

    private static byte[] finish(Document doc, Map<String, byte[]> entries) {
        byte[] xml = DataPowerStandIn.serialize(doc);
        if (entries == null) {
            return xml;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("export.xml"));
            zip.write(xml);
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    // ---- import and restore ----

    private static void doImport(Call call, boolean restore) {
        String type = call.op.getAttribute("source-type");
        if (!type.equalsIgnoreCase("ZIP") && !type.equalsIgnoreCase("XML")) {
            throw new Fault("Invalid source-type '" + type + "'");
        }
        requirePolicy(call);
        String input = DataPowerStandIn.childText(call.op, "input-file");
        if (input == null) {
            throw new Fault("No input-file in " + local(call.op));
        }
        Map<String, Boolean> only = null;
        if (restore) {
            only = new LinkedHashMap<>();
            for (Element d : children(call.op, "domain")) {
                only.put(d.getAttribute("name"), isTrue(d, "reset-domain", false));
            }
        }
        boolean zip = type.equalsIgnoreCase("ZIP");
        Element results = textChild(call.addDp("import"), "import-results", null);
        restore(call, Base64.getMimeDecoder().decode(input), zip, only, false, isTrue(call.op, "overwrite-objects", true),
                isTrue(call.op, "overwrite-files", true), isTrue(call.op, "dry-run", false), results);
    }

    /**
     * Applies a package: its top-level configuration to the request's domain (unless 'only' is given),
     * and each domains/domain section to its domain (those in 'only', with their reset flag, or all with
     * resetAll). Result elements go to 'results' when it is not null.
     */
    static void restore(Call call, byte[] data, boolean zip, Map<String, Boolean> only, boolean resetAll,
            boolean overwriteObjects, boolean overwriteFiles, boolean dryRun, Element results) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        Element root = unpack(data, zip, entries);
        if (only == null && firstChild(root, "configuration") != null) {
            apply(call, call.domain, root, entries, false, overwriteObjects, overwriteFiles, dryRun, results);
        }
        List<Element> sections = children(firstChild(root, "domains"), "domain");
        sections.sort((a, b) -> Boolean.compare(!a.getAttribute("name").equals(DeviceState.DEFAULT),
                !b.getAttribute("name").equals(DeviceState.DEFAULT)));
        if (only != null) {
            for (String name : only.keySet()) {
                if (sections.stream().noneMatch(s -> s.getAttribute("name").equals(name))) {
                    throw new Fault("Domain '" + name + "' is not in the backup");
                }
            }
        }
        for (Element section : sections) {
            String name = section.getAttribute("name");
            if (only != null && !only.containsKey(name)) {
                continue;
            }
            Domain d = call.state.domain(name);
            if (d == null && dryRun) {
                d = call.state.new Domain(name);
            } else if (d == null) {
                Element domainObj = call.state.doc.createElementNS(null, "Domain");
                domainObj.setAttribute("name", name);
                call.state.setObject(call.state.domain(DeviceState.DEFAULT), domainObj);
                d = call.state.domain(name);
            }
            apply(call, d, section, entries, only == null ? resetAll : only.get(name), overwriteObjects, overwriteFiles, dryRun, results);
        }
    }

    private static Element unpack(byte[] data, boolean zip, Map<String, byte[]> entries) {
        byte[] xml = data;
        if (zip) {
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data))) {
                for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                    entries.put(e.getName(), in.readAllBytes());
                }
            } catch (IOException e) {
                throw new Fault("Invalid ZIP package: " + e.getMessage());
            }
            xml = entries.get("export.xml");
            if (xml == null) {
                throw new Fault("The ZIP package has no export.xml");
            }
        }
        Element root = DataPowerStandIn.parse(xml).getDocumentElement();
        if (firstChild(root, "configuration") == null && firstChild(root, "domains") == null) {
            throw new Fault("The package holds no DataPower configuration");
        }
        return root;
    }

    /** Imports a section's configuration and files into the domain, one cfg-result/file-result each. */
    private static void apply(Call call, Domain d, Element section, Map<String, byte[]> entries, boolean reset,
            boolean overwriteObjects, boolean overwriteFiles, boolean dryRun, Element results) {
        DeviceState state = call.state;
        if (reset && !dryRun) {
            // Domain objects are kept so that resetting default does not drop the other domains.
            d.objects.values().removeIf(o -> !local(o).equals("Domain"));
            d.quiescedObjects.clear();
            d.quiesced = false;
        }
        for (Element file : children(firstChild(section, "files"), "file")) {
            String result;
            try {
                String path = DeviceState.normalize(file.getAttribute("name"));
                byte[] content = entries.isEmpty() ? Base64.getMimeDecoder().decode(file.getTextContent().trim())
                        : entries.get(file.getAttribute("src"));
                if (content == null) {
                    throw new IllegalArgumentException("missing content " + file.getAttribute("src"));
                }
                FileEntry existing = state.file(d, path);
                if (existing != null && (Arrays.equals(existing.data, content) || !overwriteFiles)) {
                    result = "ignored";
                } else {
                    if (!dryRun) {
                        state.writeFile(d, path, content, System.currentTimeMillis());
                    }
                    result = "OK";
                }
            } catch (IllegalArgumentException e) {
                result = "ERROR: " + e.getMessage();
            }
            if (results != null) {
                Element fileResult = textChild(results, "file-result", null);
                fileResult.setAttribute("name", file.getAttribute("name"));
                fileResult.setAttribute("result", result);
            }
        }
        for (Element obj : children(firstChild(section, "configuration"), null)) {
            String cls = local(obj);
            String name = obj.getAttribute("name");
            String status;
            String error = null;
            try {
                checkPlacement(d, cls, name);
                if (state.object(d, cls, name) != null && !overwriteObjects) {
                    status = "skipped";
                } else {
                    if (!dryRun) {
                        state.setObject(d, obj);
                        state.log(d, "notice", "mgmt", cls, name, "Configuration imported");
                    }
                    status = "success";
                }
            } catch (IllegalArgumentException e) {
                status = "error";
                error = e.getMessage();
            }
            if (results != null) {
                Element cfgResult = textChild(results, "cfg-result", null);
                cfgResult.setAttribute("domain", d.name);
                cfgResult.setAttribute("class", cls);
                cfgResult.setAttribute("name", name);
                cfgResult.setAttribute("status", status);
                if (error != null) {
                    textChild(textChild(cfgResult, "log", null), "log-event", error).setAttribute("level", "error");
                }
            }
        }
    }
}

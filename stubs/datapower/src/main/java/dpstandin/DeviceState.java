// State of the DataPower stand-in (see DataPowerStandIn): domains with their configuration
// objects, files, checkpoints, log and quiesce state. Public methods are for tests to seed and inspect.
package dpstandin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class DeviceState {
    public static final String DEFAULT = "default";
    static final List<String> STORES = List.of("local:", "store:", "cert:", "sharedcert:", "pubcert:", "chkpoints:",
            "config:", "image:", "temporary:", "logtemp:", "logstore:", "export:");
    /** Stores shared by all domains; their files are kept with the default domain. */
    static final Set<String> SHARED_STORES = Set.of("store:", "sharedcert:", "pubcert:", "image:");
    static final List<String> LEVELS = List.of("emerg", "alert", "critic", "error", "warn", "notice", "info", "debug");

    static final class FileEntry {
        byte[] data;
        long modified;

        FileEntry(byte[] data, long modified) {
            this.data = data;
            this.modified = modified;
        }
    }

    static final class Checkpoint {
        final String name;
        final long time;
        final Map<String, Element> objects;

        Checkpoint(String name, long time, Map<String, Element> objects) {
            this.name = name;
            this.time = time;
            this.objects = objects;
        }
    }

    static final class LogEntry {
        long utc;
        long transaction;
        String level;
        String type;
        String cls;
        String object;
        String message;
    }

    final class Domain {
        final String name;
        /** Running configuration and the last saved one, keyed by {@link #key}. */
        Map<String, Element> objects = new LinkedHashMap<>();
        Map<String, Element> saved = new LinkedHashMap<>();
        final Set<String> quiescedObjects = new HashSet<>();
        boolean quiesced;
        final TreeMap<String, FileEntry> files = new TreeMap<>();
        final TreeSet<String> dirs = new TreeSet<>();
        final List<Checkpoint> checkpoints = new ArrayList<>();
        final List<LogEntry> log = new ArrayList<>();
        String logLevel = "notice";

        Domain(String name) {
            this.name = name;
        }
    }

    /** Owner document of every stored configuration element. */
    final Document doc = DataPowerStandIn.newDocument();
    private final Map<String, Domain> domains = new LinkedHashMap<>();
    String firmware = "IDG.10.5.0.0";
    long capacityMb = 4096;
    private long transaction;

    DeviceState() {
        Domain dflt = new Domain(DEFAULT);
        domains.put(DEFAULT, dflt);
        Element domainObj = doc.createElementNS(null, "Domain");
        domainObj.setAttribute("name", DEFAULT);
        dflt.objects.put(key("Domain", DEFAULT), domainObj);
        dflt.saved = copy(dflt.objects);
    }

    // ---- objects ----

    static String key(String cls, String name) {
        return cls + "\u0000" + name;
    }

    static String key(Element obj) {
        return key(DataPowerStandIn.local(obj), obj.getAttribute("name"));
    }

    Domain domain(String name) {
        return domains.get(name);
    }

    Collection<Domain> domains() {
        return new ArrayList<>(domains.values());
    }

    Element object(Domain d, String cls, String name) {
        return d.objects.get(key(cls, name));
    }

    /** Stores a namespace-free copy of the object, replacing one with the same class and name; a Domain object in default creates the domain. */
    Element setObject(Domain d, Element obj) {
        Element copy = plainCopy(obj);
        d.objects.put(key(copy), copy);
        Element holder = portHolder(d, copy);
        if (holder != null && enabled(copy)) {
            log(d, "error", "mgmt", DataPowerStandIn.local(copy), copy.getAttribute("name"), "Cannot listen on port "
                    + DataPowerStandIn.childText(copy, "LocalPort") + ", it is in use by " + DataPowerStandIn.local(holder) + " '"
                    + holder.getAttribute("name") + "'");
        }
        if (d.name.equals(DEFAULT) && DataPowerStandIn.local(copy).equals("Domain")) {
            domains.computeIfAbsent(copy.getAttribute("name"), Domain::new);
        }
        return copy;
    }

    void deleteObject(Domain d, String cls, String name) {
        d.objects.remove(key(cls, name));
        d.quiescedObjects.remove(key(cls, name));
        if (d.name.equals(DEFAULT) && cls.equals("Domain")) {
            domains.remove(name);
        }
    }

    /** Makes the set of domains follow the Domain objects of the default domain (after its configuration was replaced). */
    void syncDomains() {
        Set<String> wanted = new HashSet<>();
        for (Element obj : domain(DEFAULT).objects.values()) {
            if (DataPowerStandIn.local(obj).equals("Domain")) {
                wanted.add(obj.getAttribute("name"));
                domains.computeIfAbsent(obj.getAttribute("name"), Domain::new);
            }
        }
        wanted.add(DEFAULT);
        domains.keySet().retainAll(wanted);
    }

    static boolean enabled(Element obj) {
        return !"disabled".equals(DataPowerStandIn.childText(obj, "mAdminState"));
    }

    String opState(Domain d, Element obj) {
        boolean down = !enabled(obj) || d.quiescedObjects.contains(key(obj)) || portHolder(d, obj) != null
                || (d.quiesced && !ports(d, obj).isEmpty());
        if (d.name.equals(DEFAULT) && DataPowerStandIn.local(obj).equals("Domain")) {
            Domain target = domain(obj.getAttribute("name"));
            down |= target != null && target.quiesced;
        }
        return down ? "down" : "up";
    }

    /** The enabled object configured before this one in the domain that listens on its LocalPort and address, or null. */
    Element portHolder(Domain d, Element obj) {
        String port = DataPowerStandIn.childText(obj, "LocalPort");
        String address = address(obj);
        for (Element other : d.objects.values()) {
            if (other == obj || port == null || port.isEmpty()) {
                break;
            }
            if (port.equals(DataPowerStandIn.childText(other, "LocalPort")) && enabled(other)
                    && (address.equals(address(other)) || address.equals("0.0.0.0") || address(other).equals("0.0.0.0"))) {
                return other;
            }
        }
        return null;
    }

    private static String address(Element obj) {
        String address = DataPowerStandIn.childText(obj, "LocalAddress");
        return address == null || address.isEmpty() ? "0.0.0.0" : address;
    }

    String configState(Domain d, Element obj) {
        Element saved = d.saved.get(key(obj));
        if (saved == null) {
            return "new";
        }
        return saved.isEqualNode(obj) ? "saved" : "modified";
    }

    /** Existing objects this object references through child elements carrying a class attribute. */
    List<Element> references(Domain d, Element obj) {
        List<Element> refs = new ArrayList<>();
        for (Element child : DataPowerStandIn.children(obj, null)) {
            Element ref = child.hasAttribute("class") ? object(d, child.getAttribute("class"), child.getTextContent().trim()) : null;
            if (ref != null && ref != obj) {
                refs.add(ref);
            }
        }
        return refs;
    }

    /** Objects whose child element names this object (by class attribute, or by element name without one). */
    List<Element> usersOf(Domain d, String cls, String name) {
        List<Element> users = new ArrayList<>();
        for (Element other : d.objects.values()) {
            if (other.getAttribute("name").equals(name) && DataPowerStandIn.local(other).equals(cls)) {
                continue;
            }
            for (Element child : DataPowerStandIn.children(other, null)) {
                String refClass = child.hasAttribute("class") ? child.getAttribute("class") : DataPowerStandIn.local(child);
                if (refClass.equals(cls) && child.getTextContent().trim().equals(name)) {
                    users.add(other);
                    break;
                }
            }
        }
        return users;
    }

    /** Ports the object listens on: its own LocalPort and those of up objects it references. */
    List<String> ports(Domain d, Element obj) {
        List<String> ports = new ArrayList<>();
        String own = DataPowerStandIn.childText(obj, "LocalPort");
        if (own != null && !own.isEmpty()) {
            ports.add(own);
        }
        for (Element ref : references(d, obj)) {
            String port = DataPowerStandIn.childText(ref, "LocalPort");
            if (port != null && !port.isEmpty() && enabled(ref) && !d.quiescedObjects.contains(key(ref)) && portHolder(d, ref) == null) {
                ports.add(port);
            }
        }
        return ports;
    }

    Map<String, Element> copy(Map<String, Element> objects) {
        Map<String, Element> copy = new LinkedHashMap<>();
        objects.forEach((k, v) -> copy.put(k, (Element) v.cloneNode(true)));
        return copy;
    }

    /** Copy of the element tree in this state's document, with namespaces dropped. */
    Element plainCopy(Element elt) {
        Element copy = doc.createElementNS(null, DataPowerStandIn.local(elt));
        for (int i = 0; i < elt.getAttributes().getLength(); i++) {
            Node attr = elt.getAttributes().item(i);
            if (!"http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())) {
                copy.setAttributeNS(null, DataPowerStandIn.local(attr), attr.getNodeValue());
            }
        }
        for (Node n = elt.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                copy.appendChild(plainCopy((Element) n));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (!n.getNodeValue().trim().isEmpty() || elt.getChildNodes().getLength() == 1) {
                    copy.appendChild(doc.createTextNode(n.getNodeValue()));
                }
            }
        }
        return copy;
    }

    // ---- files ----

    /** Canonical path "store:/dir/file" ("store:" for a root); rejects unknown stores. */
    static String normalize(String path) {
        int colon = path.indexOf(':');
        String store = colon < 0 ? "" : path.substring(0, colon + 1).toLowerCase();
        if (!STORES.contains(store)) {
            throw new IllegalArgumentException("Invalid file store in path '" + path + "'");
        }
        String rest = path.substring(colon + 1).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return rest.isEmpty() ? store : store + "/" + rest;
    }

    static String store(String canonical) {
        return canonical.substring(0, canonical.indexOf(':') + 1);
    }

    static String parent(String canonical) {
        int slash = canonical.lastIndexOf('/');
        return slash < 0 ? canonical : slash == canonical.indexOf('/') ? store(canonical) : canonical.substring(0, slash);
    }

    static boolean isRoot(String canonical) {
        return canonical.endsWith(":");
    }

    /** The domain holding files of this path's store. */
    Domain owner(Domain d, String canonical) {
        return SHARED_STORES.contains(store(canonical)) ? domain(DEFAULT) : d;
    }

    FileEntry file(Domain d, String canonical) {
        return owner(d, canonical).files.get(canonical);
    }

    boolean dirExists(Domain d, String canonical) {
        return isRoot(canonical) || owner(d, canonical).dirs.contains(canonical);
    }

    void mkdirs(Domain d, String canonical) {
        for (String dir = canonical; !isRoot(dir); dir = parent(dir)) {
            owner(d, canonical).dirs.add(dir);
        }
    }

    void writeFile(Domain d, String canonical, byte[] data, long modified) {
        mkdirs(d, parent(canonical));
        owner(d, canonical).files.put(canonical, new FileEntry(data, modified));
    }

    static String formatModified(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    // ---- log ----

    static int levelRank(String level) {
        String lower = level == null ? "" : level.trim().toLowerCase();
        for (int i = 0; i < LEVELS.size(); i++) {
            if (lower.startsWith(LEVELS.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Records an entry unless its level is below the domain's log level. */
    void log(Domain d, String level, String type, String cls, String object, String message) {
        if (levelRank(level) > levelRank(d.logLevel)) {
            return;
        }
        LogEntry entry = new LogEntry();
        entry.utc = System.currentTimeMillis();
        entry.transaction = ++transaction;
        entry.level = level;
        entry.type = type;
        entry.cls = cls;
        entry.object = object;
        entry.message = message;
        d.log.add(entry);
        if (d.log.size() > 1000) {
            d.log.remove(0);
        }
    }

    // ---- test API ----

    private Domain required(String domain) {
        Domain d = domain(domain);
        if (d == null) {
            throw new IllegalArgumentException("No domain '" + domain + "'");
        }
        return d;
    }

    /** Adds a saved object, e.g. {@code <XMLManager name="x"><mAdminState>enabled</mAdminState></XMLManager>}; creates the domain if needed. */
    public synchronized void putObject(String domain, String objectXml) {
        if (domain(domain) == null) {
            putObject(DEFAULT, "Domain", domain);
        }
        Domain d = domain(domain);
        Element obj = setObject(d, DataPowerStandIn.parse(objectXml.getBytes(java.nio.charset.StandardCharsets.UTF_8)).getDocumentElement());
        d.saved.put(key(obj), (Element) obj.cloneNode(true));
    }

    public synchronized void putObject(String domain, String className, String name) {
        putObject(domain, "<" + className + " name=\"" + name + "\"/>");
    }

    /** The object's XML, or null if it does not exist. */
    public synchronized String objectXml(String domain, String className, String name) {
        Element obj = object(required(domain), className, name);
        return obj == null ? null : new String(DataPowerStandIn.serialize(obj), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** "Class:name" of every object in the running configuration. */
    public synchronized List<String> objects(String domain) {
        List<String> result = new ArrayList<>();
        for (Element obj : required(domain).objects.values()) {
            result.add(DataPowerStandIn.local(obj) + ":" + obj.getAttribute("name"));
        }
        return result;
    }

    public synchronized String adminState(String domain, String className, String name) {
        return enabled(requiredObject(domain, className, name)) ? "enabled" : "disabled";
    }

    public synchronized String opState(String domain, String className, String name) {
        return opState(required(domain), requiredObject(domain, className, name));
    }

    /** "saved", "modified" or "new", compared with the last SaveConfig. */
    public synchronized String configState(String domain, String className, String name) {
        return configState(required(domain), requiredObject(domain, className, name));
    }

    private Element requiredObject(String domain, String className, String name) {
        Element obj = object(required(domain), className, name);
        if (obj == null) {
            throw new IllegalArgumentException("No object " + className + ":" + name + " in domain " + domain);
        }
        return obj;
    }

    public synchronized Set<String> domainNames() {
        return new TreeSet<>(domains.keySet());
    }

    /** Writes a file (parent directories are created), e.g. {@code putFile("default", "local:///a.xml", bytes, millis)}. */
    public synchronized void putFile(String domain, String path, byte[] content, long modifiedMillis) {
        writeFile(required(domain), normalize(path), content, modifiedMillis);
    }

    /** File content, or null if there is no such file. */
    public synchronized byte[] file(String domain, String path) {
        FileEntry entry = file(required(domain), normalize(path));
        return entry == null ? null : entry.data;
    }

    /** Modification time in millis, or -1 if there is no such file. */
    public synchronized long fileModified(String domain, String path) {
        FileEntry entry = file(required(domain), normalize(path));
        return entry == null ? -1 : entry.modified;
    }

    /** Canonical paths ("local:/dir/a.xml") of the files the domain sees, shared stores included. */
    public synchronized List<String> files(String domain) {
        Domain d = required(domain);
        Set<String> paths = new TreeSet<>(d.files.keySet());
        for (String path : domain(DEFAULT).files.keySet()) {
            if (SHARED_STORES.contains(store(path))) {
                paths.add(path);
            }
        }
        return new ArrayList<>(paths);
    }

    public synchronized List<String> checkpoints(String domain) {
        List<String> names = new ArrayList<>();
        required(domain).checkpoints.forEach(c -> names.add(c.name));
        return names;
    }

    /** Adds a checkpoint of the domain's current objects with the given creation time, listed last. */
    public synchronized void putCheckpoint(String domain, String name, long time) {
        Domain d = required(domain);
        d.checkpoints.add(new Checkpoint(name, time, copy(d.objects)));
    }

    public synchronized void addLog(String domain, String level, String category, String message) {
        log(required(domain), level, category, null, null, message);
    }

    /** Log entries as "level|category|message", oldest first. */
    public synchronized List<String> logMessages(String domain) {
        List<String> lines = new ArrayList<>();
        required(domain).log.forEach(e -> lines.add(e.level + "|" + e.type + "|" + e.message));
        return lines;
    }

    /** Whether the domain was quiesced with DomainQuiesce. */
    public synchronized boolean isQuiesced(String domain) {
        return required(domain).quiesced;
    }

    /** Whether the object was quiesced with ServiceQuiesce. */
    public synchronized boolean isQuiesced(String domain, String className, String name) {
        return required(domain).quiescedObjects.contains(key(className, name));
    }

    public synchronized String firmwareVersion() {
        return firmware;
    }

    /** Size of each of the encrypted and temporary file systems reported by FilesystemStatus. */
    public synchronized void setCapacityMb(long capacityMb) {
        this.capacityMb = capacityMb;
    }
}

/*
 * Holds one service entry parsed from a status element. The service class and name go to the
 * DPObject base, and the local port and IP are kept as raw strings. Port comparison parses both
 * sides as ints, so "0080" matches "80". Full equality instead compares the port and IP strings
 * along with the base fields.
 */
package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPObject;

import org.jdom2.Element;

import java.util.Objects;

/**
 * Represents the status of a service as returned by the 'ServicesStatus' status request.
 *
 */
public class ServiceStatus extends DPObject {

    private String port;
    private String ip;

    public ServiceStatus(String clazz, String name) {
        super(clazz, name);
    }

    public ServiceStatus(DPObject dpObject) {
        super(dpObject);
    }

    public ServiceStatus(Element statusElement) {
        // JDOM's getChildText returns null for an absent child, so any of these fields may be
        // null.
        super(statusElement.getChildText("ServiceClass"), statusElement.getChildText("ServiceName"));

        this.port = statusElement.getChildText("LocalPort");
        this.ip = statusElement.getChildText("LocalIP");
    }

    public String getPort() {
        return port;
    }

    public String getIp() {
        return ip;
    }

    public String toStatusString() {

        String s = super.toClassObjectStr();
        // A null port is appended as the text "null".
        s += "--" + getPort();
        return s;
    }

    /**
     * Only class and name are compared here; port and IP are ignored, unlike equals.
     */
    public boolean equalsDPObject(DPObject dpObj) {
        return getClazz().equals(dpObj.getClazz()) && getName().equals(dpObj.getName());
    }

    public boolean portEquals(String port) {
        // Throws NumberFormatException if either port is null or not a valid int.
        int portToCompareWith = Integer.parseInt(port);
        int thisPort = Integer.parseInt(this.port);
        return portToCompareWith == thisPort;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServiceStatus)) {
            return false;
        }
        ServiceStatus otherDPObject = (ServiceStatus) obj;
        return super.equals(otherDPObject) && Objects.equals(port, otherDPObject.port) &&
                Objects.equals(ip, otherDPObject
                        .ip);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Hashes the same fields equals compares, so equal objects get equal hashes.
        hash = hash * 31 + super.hashCode();
        hash = hash * 31 + Objects.hashCode(port);
        hash = hash * 31 + Objects.hashCode(ip);
        return hash;
    }
}

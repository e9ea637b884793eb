/*
 * Stand-in for JmDNS's ServiceInfo under its shortened name (javax.a.d): wraps the real one.
 */
package javax.a;

import javax.jmdns.ServiceInfo;

public class d {
    private final ServiceInfo info;

    d(ServiceInfo info) {
        this.info = info;
    }

    /** getName */
    public String c() {
        return info.getName();
    }

    /** getPropertyString */
    public String a(String key) {
        return info.getPropertyString(key);
    }

    /** getURLs: "http://host:port", one per address of the service */
    public String[] l() {
        return info.getURLs();
    }
}

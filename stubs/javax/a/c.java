/*
 * Stand-in for JmDNS's ServiceEvent under its shortened name (javax.a.c): wraps the real event
 * together with the a_2 that delivered it.
 */
package javax.a;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;

public class c {
    private final a_2 dns;
    private final ServiceEvent event;

    c(a_2 dns, ServiceEvent event) {
        this.dns = dns;
        this.event = event;
    }

    /** getDNS */
    public a_2 a() {
        return dns;
    }

    /** getType */
    public String b() {
        return event.getType();
    }

    /** getName */
    public String c() {
        return event.getName();
    }

    /** getInfo */
    public d d() {
        ServiceInfo info = event.getInfo();
        return info == null ? null : new d(info);
    }
}

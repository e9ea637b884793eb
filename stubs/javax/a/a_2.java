/*
 * Stand-in for JmDNS under its shortened name (javax.a.a_2 = javax.jmdns.JmDNS): hands every call
 * on to the real JmDNS library, so mDNS discovery is real.
 */
package javax.a;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class a_2 implements Closeable {
    private final JmDNS jmdns;

    private a_2(JmDNS jmdns) {
        this.jmdns = jmdns;
    }

    /** create */
    public static a_2 a(InetAddress address) throws IOException {
        return new a_2(JmDNS.create(address));
    }

    /** addServiceListener; each event reaches the listener wrapped with this same a_2 */
    public void a(String type, final e listener) {
        jmdns.addServiceListener(type, new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                listener.a(new c(a_2.this, event));
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                listener.b(new c(a_2.this, event));
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                listener.c(new c(a_2.this, event));
            }
        });
    }

    /** list: browses for the timeout in ms */
    public d[] a(String type, long timeout) {
        ServiceInfo[] infos = jmdns.list(type, timeout);
        d[] result = new d[infos.length];
        for (int n = 0; n < infos.length; n++) {
            result[n] = new d(infos[n]);
        }
        return result;
    }

    /** getServiceInfo: null when the service could not be resolved */
    public d a(String type, String name) {
        ServiceInfo info = jmdns.getServiceInfo(type, name);
        return info == null ? null : new d(info);
    }

    @Override
    public void close() throws IOException {
        jmdns.close();
    }
}

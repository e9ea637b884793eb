/*
 * Stand-in for JmDNS's ServiceListener under its shortened name (javax.a.e).
 */
package javax.a;

public interface e {
    /** serviceAdded */
    void a(c event);

    /** serviceRemoved */
    void b(c event);

    /** serviceResolved */
    void c(c event);
}

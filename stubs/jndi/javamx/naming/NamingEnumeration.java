// Small replacement for the repackaged JNDI library that DnsLookup uses: wraps the JDK's javax.naming.NamingEnumeration.
package javamx.naming;

public class NamingEnumeration<T> {
    private final javax.naming.NamingEnumeration<T> values;

    public NamingEnumeration(javax.naming.NamingEnumeration<T> values) {
        this.values = values;
    }

    public boolean hasMore() throws NamingException {
        try {
            return values.hasMore();
        } catch (javax.naming.NamingException e) {
            throw new NamingException(e);
        }
    }

    public T next() throws NamingException {
        try {
            return values.next();
        } catch (javax.naming.NamingException e) {
            throw new NamingException(e);
        }
    }
}

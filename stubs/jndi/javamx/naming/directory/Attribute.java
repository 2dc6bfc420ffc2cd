// Small replacement for the repackaged JNDI library that DnsLookup uses: wraps the JDK's javax.naming.directory.Attribute.
package javamx.naming.directory;

import javamx.naming.NamingEnumeration;
import javamx.naming.NamingException;

public class Attribute {
    private final javax.naming.directory.Attribute attribute;

    Attribute(javax.naming.directory.Attribute attribute) {
        this.attribute = attribute;
    }

    public int size() {
        return attribute.size();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public NamingEnumeration<?> getAll() throws NamingException {
        try {
            return new NamingEnumeration(attribute.getAll());
        } catch (javax.naming.NamingException e) {
            throw new NamingException(e);
        }
    }
}

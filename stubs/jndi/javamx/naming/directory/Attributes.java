// Small replacement for the repackaged JNDI library that DnsLookup uses: wraps the JDK's javax.naming.directory.Attributes.
package javamx.naming.directory;

public class Attributes {
    private final javax.naming.directory.Attributes attributes;

    Attributes(javax.naming.directory.Attributes attributes) {
        this.attributes = attributes;
    }

    /** The attribute of that id, or null when the answer holds none. */
    public Attribute get(String id) {
        javax.naming.directory.Attribute attribute = attributes.get(id);
        return attribute == null ? null : new Attribute(attribute);
    }
}

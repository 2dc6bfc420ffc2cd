// Small replacement for the repackaged JNDI library that DnsLookup uses: the directory context it calls.
package javamx.naming.directory;

import java.util.Hashtable;

import javamx.naming.NamingException;

public interface DirContext {
    Attributes getAttributes(String name, String[] ids) throws NamingException;

    Object addToEnvironment(String property, Object value) throws NamingException;

    Hashtable<?, ?> getEnvironment() throws NamingException;

    void close() throws NamingException;
}

// Small replacement for the repackaged JNDI library that DnsLookup uses. It hands every lookup to the JDK's own
// DNS provider (com.sun.jndi.dns.DnsContextFactory) in place of the library's DNS factory, so queries are real.
package javamx.naming.directory;

import java.util.Hashtable;

import javamx.naming.NamingException;

public class InitialDirContext implements DirContext {
    private static final String LIBRARY_DNS_FACTORY = "org.apache.harmony.jndi.provider.dns.DNSContextFactory";
    private static final String JDK_DNS_FACTORY = "com.sun.jndi.dns.DnsContextFactory";

    private final Hashtable<Object, Object> env = new Hashtable<Object, Object>();
    private javax.naming.directory.DirContext context;

    public InitialDirContext(Hashtable<?, ?> environment) throws NamingException {
        env.putAll(environment);
        if (LIBRARY_DNS_FACTORY.equals(env.get(javax.naming.Context.INITIAL_CONTEXT_FACTORY))) {
            env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, JDK_DNS_FACTORY);
        }
        open();
    }

    private void open() throws NamingException {
        try {
            context = new javax.naming.directory.InitialDirContext(env);
        } catch (javax.naming.NamingException e) {
            throw new NamingException(e);
        }
    }

    public Attributes getAttributes(String name, String[] ids) throws NamingException {
        try {
            return new Attributes(context.getAttributes(name, ids));
        } catch (javax.naming.NamingException e) {
            throw new NamingException(e);
        }
    }

    /** The JDK's DNS context reads its servers when made, so a new provider URL opens a new one. */
    public Object addToEnvironment(String property, Object value) throws NamingException {
        Object old = env.put(property, value);
        close();
        open();
        return old;
    }

    public Hashtable<?, ?> getEnvironment() {
        return env;
    }

    public void close() throws NamingException {
        try {
            context.close();
        } catch (javax.naming.NamingException e) {
            throw new NamingException(e);
        }
    }
}

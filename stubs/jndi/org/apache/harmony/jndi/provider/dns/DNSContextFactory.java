// Small replacement for the JNDI library's DNS provider, which the app bundles and no registry serves. It hands
// every lookup to the JDK's own DNS provider, so queries are real; a new provider URL (the name servers) opens a new
// JDK context, as the JDK's reads its servers only when made.
package org.apache.harmony.jndi.provider.dns;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.spi.InitialContextFactory;

public class DNSContextFactory implements InitialContextFactory {
    private static final String JDK_DNS_FACTORY = "com.sun.jndi.dns.DnsContextFactory";

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        final Hashtable<Object, Object> env = new Hashtable<Object, Object>(environment);
        env.put(Context.INITIAL_CONTEXT_FACTORY, JDK_DNS_FACTORY);
        final DirContext[] dns = { new InitialDirContext(env) };
        return (Context) Proxy.newProxyInstance(DNSContextFactory.class.getClassLoader(), new Class<?>[] { DirContext.class },
                (Object proxy, Method method, Object[] args) -> {
                    if (method.getName().equals("addToEnvironment")) {
                        Object old = env.put(args[0], args[1]);
                        dns[0].close();
                        dns[0] = new InitialDirContext(env);
                        return old;
                    }
                    try {
                        return method.invoke(dns[0], args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}

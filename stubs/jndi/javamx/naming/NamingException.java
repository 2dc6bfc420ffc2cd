// Small replacement for the repackaged JNDI library that DnsLookup uses: the real work is done by the JDK's javax.naming.
package javamx.naming;

public class NamingException extends Exception {
    public NamingException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}

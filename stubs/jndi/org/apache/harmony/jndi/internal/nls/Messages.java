// Small replacement for the JNDI library's message bundle, which PreDesk hands the Android context. The
// JDK's provider, which does the work here, keeps its own messages and needs no context.
package org.apache.harmony.jndi.internal.nls;

import android.content.Context;

public class Messages {
    public static void setContext(Context c) {
    }
}

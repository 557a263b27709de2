/*
 * The JNDI the host would give: a naming context that holds what is bound in it, shared by every
 * InitialContext of the process. Only bind, rebind, lookup and close are offered.
 */
package dk.lansabex.nsp.accesshandler.launcher;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class LauncherNamingContextFactory implements InitialContextFactory {

    private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<>();

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "lookup":
                    Object bound = BINDINGS.get(String.valueOf(args[0]));
                    if (bound == null) {
                        throw new NameNotFoundException(String.valueOf(args[0]));
                    }
                    return bound;
                case "bind":
                case "rebind":
                    BINDINGS.put(String.valueOf(args[0]), args[1]);
                    return null;
                case "close":
                    return null;
                default:
                    throw new OperationNotSupportedException(method.getName());
            }
        });
    }
}

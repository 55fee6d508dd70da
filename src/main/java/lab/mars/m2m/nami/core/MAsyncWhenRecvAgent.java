/*
 * Dispatches messages by payload class to public methods annotated with WhenReceived. Each
 * concrete class is scanned once, in the constructor, into a shared per-class table that maps a
 * parameter type to a ReflectASM method index; later instances reuse that table. processMessage
 * stores the current message in msg before invoking the handler, so the handler can read the
 * sender and the ports. Payloads with no matching method go to the parent class.
 */
package lab.mars.m2m.nami.core;

import com.esotericsoftware.reflectasm.MethodAccess;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lab.mars.m2m.nami.core.annotations.WhenReceived;

public class MAsyncWhenRecvAgent extends MAsyncAgent {
    private static final Map<Class, methodAnalysis> methodClz = new ConcurrentHashMap<>();
    protected Message msg;
    private methodAnalysis method;

    public MAsyncWhenRecvAgent() {
        Class clz = getClass();
        // Double-checked with a lock on the class object, so two constructors never scan the same
        // class at once.
        if (!methodClz.containsKey(clz)) synchronized (clz) {
            if (!methodClz.containsKey(clz)) {

                final MethodAccess access = MethodAccess.get(clz);
                final Map<Class, Integer> indices = new HashMap<>();
                Class<?>[] params;
                for (Method method : clz.getMethods())
                    if (method.isAnnotationPresent(WhenReceived.class)) {
                        params = method.getParameterTypes();
                        // Only one-parameter methods are indexed. When several methods share a
                        // parameter type, the first one getMethods returns wins.
                        if (params != null && params.length == 1)
                            indices.putIfAbsent(params[0], access.getIndex(method.getName(), params));
                        else new Exception(method.getName() + " should be declared as " + method.getName() + "(Msg)").printStackTrace();
                    }

                methodClz.put(clz, method = new methodAnalysis(indices, access));
            } else method = methodClz.get(clz);
        } else method = methodClz.get(getClass());
    }

    protected final boolean canhandle(Object msg) {
        // Matches the exact runtime class, so a subtype of a handled parameter type is not
        // dispatched.
        return msg != null && method.indices.containsKey(msg.getClass());
    }

    protected void process(Object msg) {
        if (method.indices.containsKey(msg.getClass())) {
            int index = method.indices.get(msg.getClass());
            method.access.invoke(this, index, new Object[]{msg});
        }
    }

    @Override
    protected void processMessage(Message m) {
        if (canhandle(m.data)) {
            msg = m;
            process(m.data);
        } else super.processMessage(m);
    }

    class methodAnalysis {
        final Map<Class, Integer> indices;
        final MethodAccess access;

        public methodAnalysis(Map<Class, Integer> indices, MethodAccess access) {
            this.indices = indices;
            this.access = access;
        }
    }
}

// Stand-in, not the real class: a service called by name reaches the object registered under that name
// (its public method of that name and argument count); an unregistered service does nothing and returns null.
// Registered at start: PredictService (the forecast engine's stand-in), RuleExecCaseService (the rule engine's).
package kd.bos.servicehelper;

import java.util.List;

public class DispatchServiceHelper {
    private static final java.util.Map<String, Object> SERVICES = new java.util.concurrent.ConcurrentHashMap<>();

    static {
        register("PredictService", new kd.epm.eb.business.forecast.PredictService()); // the forecast engine's stand-in
        register("RuleExecCaseService", new kd.epm.eb.business.bizrule.RuleExecCaseService()); // the rule engine's case service stand-in
    }

    public static void register(String serviceName, Object service) {
        SERVICES.put(serviceName, service);
    }

    private static Object dispatch(String serviceName, String methodName, Object... args) {
        Object service = SERVICES.get(serviceName);
        if (service == null) {
            return null;
        }
        for (java.lang.reflect.Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(service, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(serviceName + "." + methodName, e.getCause() == null ? e : e.getCause());
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " with " + args.length + " arguments in " + serviceName);
    }

    public static void invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object type, Object ids) {
        dispatch(serviceName, methodName, type, ids);
    }

    public static void invokeBizService(String cloudId, String appId, String serviceName, String methodName, List quotes) {
        dispatch(serviceName, methodName, quotes);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
        return dispatch(serviceName, methodName, args == null ? new Object[0] : args);
    }

    public static void invokeBizService(String cloudId, String appId, String serviceName, String methodName) {
        dispatch(serviceName, methodName);
    }
}

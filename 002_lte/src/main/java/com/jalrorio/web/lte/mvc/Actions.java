/*
 * Static registry mapping action keys to action classes, filled through add. ActionFilter looks
 * keys up as context path + "/" + segment. ActionFilter calls init at startup and destroy at
 * shutdown with its instance map. Both visit only keys starting with the given path and
 * reflectively call the class's public no-argument init or destroy method.
 */
package com.jalrorio.web.lte.mvc;

import com.jalrorio.logger.Logger;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

public class Actions {

    private static final Logger log = Logger.getLogger(Actions.class);

    /**
     * Shared by every caller in the class loader; entries are only ever added.
     */
    private static final ConcurrentMap<String, Class<?>> actions = new ConcurrentHashMap<String, Class<?>>();

    /**
     * Blank keys are logged and ignored. On a duplicate key putIfAbsent keeps the first class, and
     * the later one is only logged.
     */
    public static void add(String actionKey, Class<?> clazz) {
        if (StringUtils.isBlank(actionKey)) {
            log.error("Actions->add, Action key " + actionKey + " can not Empty!");
            return;
        }
        Class<?> rst = actions.putIfAbsent(actionKey, clazz);
        if (rst != null) {
            //action 已存在
            log.error("Actions->add, Action key " + actionKey + " is exist with class " + rst.getName());
        }
    }

    public static Class<?> get(String actionKey) {
        return actions.get(actionKey);
    }

    /**
     * getMethod("init") runs before instantiation. A class with no public init throws
     * NoSuchMethodException and gets no instance here, so ActionFilter.loadAction creates one on
     * the first request. Constructor or init failures are logged and that class is skipped. An
     * empty path, as for a root context, matches every key.
     */
    public static void init(String path, ConcurrentMap<String, Object> acts) {
        for (Map.Entry<String, Class<?>> entry : actions.entrySet()) {
            if (!entry.getKey().startsWith(path)) {
                continue;
            }
            Class<?> action = entry.getValue();
            try {
                Method dm = action.getMethod("init");
                Object instance = action.newInstance();
                if (dm != null) {
                    dm.invoke(instance);
                    log.error("!!!!!!!!! " + action.getSimpleName() + " init !!!!!!!!!");
                }
                // Stored under instanceKey, e.g. "user" for UserAction, which is the URL segment
                // loadAction looks up.
                acts.put(instanceKey(action), instance);
            } catch (NoSuchMethodException e) {
                //nothing
            } catch (Exception e) {
                log.error("Actions->init, Unabled to init action: " + action.getSimpleName(), e);
            }
        }
    }

    /**
     * The key of an action's instance in acts: "UserAction" becomes "user".
     */
    private static String instanceKey(Class<?> action) {
        return StringUtils.uncapitalize(action.getSimpleName().replace("Action", ""));
    }

    /**
     * destroy() runs on the instance that init put into acts, the one that served requests; a class
     * with no instance there gets a new one.
     */
    public static void destroy(String path, ConcurrentMap<String, Object> acts) {
        for (Map.Entry<String, Class<?>> entry : actions.entrySet()) {
            if (!entry.getKey().startsWith(path)) {
                continue;
            }
            Class<?> action = entry.getValue();
            try {
                // A class without a public destroy method lands in the NoSuchMethodException
                // branch and is only logged.
                Method dm = action.getMethod("destroy");
                if (dm != null) {
                    Object instance = acts.get(instanceKey(action));
                    dm.invoke(instance != null ? instance : action.newInstance());
                    log.error("!!!!!!!!! " + action.getSimpleName() + " destroy !!!!!!!!!");
                }
            } catch (NoSuchMethodException e) {
                log.error("Actions->destroy, Unabled to destroy action: " + action.getSimpleName());
            } catch (Exception e) {
                log.error("Actions->destroy, Unabled to destroy action: " + action.getSimpleName(), e);
            }
        }
    }

}

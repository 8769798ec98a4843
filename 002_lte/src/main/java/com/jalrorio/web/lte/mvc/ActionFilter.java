/*
 * Routes each request path of the form /action/method/param to a public method on a registered
 * action object and turns its return value into a response. init builds the template renderer and
 * lets Actions create and initialise action instances into acts, and destroy hands the same map
 * back for teardown. For each request, doFilter opens a ReqContext and calls process. process
 * resolves the action through loadAction, which keeps instances in acts, and the method through
 * getActionMethod, which caches lookups in methods. It then invokes the method with zero, one or
 * two arguments, through CacheManager when the method carries @Cache, and the context is ended
 * whatever the outcome.
 */
package com.jalrorio.web.lte.mvc;

import com.jalrorio.logger.Logger;
import com.jalrorio.web.lte.Const;
import com.jalrorio.web.lte.aop.Cache;
import com.jalrorio.web.lte.cache.CacheManager;
import com.jalrorio.web.lte.cache.Key;
import com.jalrorio.web.lte.utils.GsonUtil;
import com.jalrorio.web.lte.utils.ReqUtil;
import com.jalrorio.web.lte.utils.TypeUtil;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class ActionFilter implements Filter {

    private Logger log = Logger.getLogger(this.getClass());

    private ServletContext context;

    /**
     * Created in init; process calls it for template results, so init must have run before any
     * request arrives.
     */
    private Render render = null;

    private String contextPath;

    public void init(FilterConfig cfg) throws ServletException {
        context = cfg.getServletContext();
        contextPath = context.getContextPath();
        render = new FreeMarkerRender(context, Locale.getDefault(), 0);
        // contextPath must be set before this call, because Actions.init only visits registered
        // keys that start with it.
        Actions.init(contextPath, acts);
        log.info("ActionFilter->init,ctx:" + contextPath);
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        ReqContext rc = ReqContext.begin(context, request, response);
        try {
            rc.response().setContentType("text/html;charset=utf-8");
            // true hands the request down the chain (ignored extension or path); false means an
            // action has run or a not-found reply was already sent.
            if (process(rc)) {
                chain.doFilter(rc.request(), rc.response());
            }
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            log.error("ActionFilter->doFilter failt: ", e);
            throw new ServletException(e);
        } finally {
            if (rc != null) {
                rc.end();
            }
        }
    }

    @Override
    public void destroy() {
        Actions.destroy(contextPath, acts);
    }

    private boolean process(ReqContext rc)
            throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {

        String uri = rc.uri();
        // Strips the context path, e.g. context "/app" and URI "/app/user/list/5" give
        // "/user/list/5".
        uri = uri.substring(contextPath.length());
        String ext = FilenameUtils.getExtension(uri);
        if (Const.IGNORE_EXTS.contains(ext)) {
            return true;
        }

        for (String p : Const.IGNORE) {
            if (uri.startsWith(p) || uri.contains(p))
                return true;
        }

        // split drops empty segments, so "/user/list/5" gives ["user","list","5"], while "/" gives
        // an empty array and a not-found reply.
        String[] parts = StringUtils.split(uri, '/');
        if (parts.length < 1) {
            rc.not_found();
            return false;
        }

        // The first segment names the action, looked up in acts under that exact string.
        Object action = loadAction(parts[0]);
        if (action == null) {
            rc.not_found();
            return false;
        }

        // A path with only an action segment, such as "/user", calls the action's index method.
        String action_method_name = "index";
        if (parts.length > 1)
            action_method_name = parts[1];

        Method m_action = getActionMethod(action, action_method_name);
        if (m_action == null) {
            rc.not_found();
            return false;
        }

        Object rstValue = null;
        // the third path segment, or "" when the path does not have exactly three segments
        String param = parts.length == 3 ? parts[2] : "";
        // The cache key is the annotation key plus the request parameter values in map order and the
        // third path segment. A null result is never stored, so such methods run on every request.
        Cache cache = m_action.getAnnotation(Cache.class);
        if (Objects.nonNull(cache)) {
            String region = cache.region();
            Map<String, Object> map = ReqUtil.params(rc.request());
            Key key = new Key(cache.key(), map.values().toArray(), param);
            rstValue = CacheManager.get(region, key);
            if (Objects.isNull(rstValue)) {
                Class<?>[] types = m_action.getParameterTypes();
                int arg_c = types.length;
                // Dispatch by parameter count. With one parameter the method gets the ReqContext.
                // With two it also gets param, converted to the second parameter's type. More
                // parameters give not found.
                switch (arg_c) {
                    case 0:
                        rstValue = m_action.invoke(action);
                        break;
                    case 1:
                        rstValue = m_action.invoke(action, rc);
                        break;
                    case 2: {
                        rstValue = m_action.invoke(action, rc, TypeUtil.cast(types[1], param));
                        break;
                    }
                    default: {
                        rc.not_found();
                        return false;
                    }
                }
                // The cast requires cached methods to return Serializable values. Hits return the
                // raw stored value, so a cached String is rendered again as a template or JSON on
                // each hit.
                if (Objects.nonNull(rstValue)) {
                    CacheManager.set(region, key, (Serializable) rstValue);
                }
            }
        } else {

            Class<?>[] types = m_action.getParameterTypes();
            int arg_c = types.length;
            switch (arg_c) {
                case 0:
                    rstValue = m_action.invoke(action);
                    break;
                case 1:
                    rstValue = m_action.invoke(action, rc);
                    break;
                case 2: {
                    rstValue = m_action.invoke(action, rc, TypeUtil.cast(types[1], param));
                    break;
                }
                default: {
                    rc.not_found();
                    return false;
                }
            }
        }
        // A null result writes nothing here; whatever the action wrote through rc is the whole
        // response.
        String rst = "";
        if (rstValue != null) {
            //a String starting with '@' is raw json, other Strings are templates; non-String results respond json
            if (rstValue instanceof String) {
                rst = rstValue.toString();
                if (rst.startsWith("@")) {
                    rc.json(rst.substring(1));
                } else {
                    render.render(rc, rst);
                }
            } else {
                rst = GsonUtil.toJson(rstValue);
                rc.json(rst);
            }
        }
        // Once an action has been invoked the chain is never continued.
        return false;
    }

    /**
     * acts is keyed by the URL segment. On a miss the class is looked up under contextPath + "/" +
     * name, for example "/app/user", and a new instance is made with its no-argument constructor.
     * An entry already present is kept. The method returns null and logs when no class is
     * registered.
     */
    private Object loadAction(String act_name) throws InstantiationException, IllegalAccessException {
        Object action = acts.get(act_name);
        if (Objects.isNull(action)) {
            Class<?> actionClass = Actions.get(contextPath + "/" + act_name);
            if (Objects.isNull(actionClass)) {
                log.error("ActionFilter->loadAction, Action " + act_name + " is not configer!");
            } else {
                action = actionClass.newInstance();
                if (!acts.containsKey(act_name)) {
                    acts.put(act_name, action);
                }
            }
        }
        return action;
    }

    /**
     * Lookups are cached under simple class name + "." + method name. Only methods whose modifiers
     * are exactly PUBLIC match, so static, final or synchronized public methods are never chosen.
     * Among overloads, the first match from getMethods wins. Misses are not cached, so an unknown
     * name is scanned again on each request.
     */
    private Method getActionMethod(Object action, String method) {
        String key = action.getClass().getSimpleName() + '.' + method;

        Method cached = methods.get(key);
        if (cached != null)
            return cached;

        Method[] allMethods = action.getClass().getMethods();
        for (Method candidate : allMethods) {
            if ((candidate.getModifiers() == Modifier.PUBLIC) && candidate.getName().equals(method)) {
                methods.put(key, candidate);
                return candidate;
            }
        }
        return null;
    }

    /**
     * Both maps are shared by all requests handled by this filter instance, hence the concurrent
     * maps.
     */
    private final ConcurrentMap<String, Method> methods = new ConcurrentHashMap<String, Method>();
    private final ConcurrentMap<String, Object> acts = new ConcurrentHashMap<String, Object>();
}

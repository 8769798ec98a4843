/*
 * Reads values from a properties file in the framework's etc directory, optionally filling
 * MessageFormat placeholders.
 */
package com.jalrorio.web.lte.utils;

import java.io.File;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Res
 * 主要用于对资源文件的读取以及国际化支持
 *
 */
public class Res {

    private final PropUtil prop;

    public static Res use(String name) {
        return new Res(name);
    }

    public Res(String name) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("name can not be blank");
        }
        // The name messages opens <home>/etc/messages.properties. With FRAMEWORK_HOME unset,
        // HomeUtil.etc throws and no Res is built.
        prop = PropUtil.use(new File(HomeUtil.etc() + name + ".properties"));
    }

    public String get(String key) {
        return prop.get(key);
    }

    public String format(String key, Object ... arguments) {
        // A value of Total {0} with argument 3 gives Total 3.
        return MessageFormat.format(prop.get(key), arguments);
    }
}

package com.jalrorio.web.lte.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 对数据缓存
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Cache {
    /**
     * necessary - cache region name
     */
    String region();

    /**
     * optional - cache key, empty by default
     */
    String key() default "";
}

/*
 * Runtime-visible class annotation carrying an optional name and a type that defaults to
 * CommonConstant.TYPE_LOCAL, unlike OxyGenFunction's TYPE_DEFAULT.
 */
package com.transsion.oxygenbus.core.ann;

import com.transsion.oxygenbus.core.CommonConstant;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface OxyGenService {
    public String name() default "";
    public int type() default CommonConstant.TYPE_LOCAL;
}

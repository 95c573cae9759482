/*
 * Declares a dump callback that takes a proxy object and an int method code.
 */
package com.transsion.common;

public interface DebugProxyInterface {
    Object dump(Object proxy, int method);
}

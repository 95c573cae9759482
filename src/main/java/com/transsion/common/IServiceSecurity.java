/*
 * Declares a check of whether a call id holds a named permission.
 */
package com.transsion.common;

public interface IServiceSecurity {
    boolean checkPermission(int callId,String permission);
}

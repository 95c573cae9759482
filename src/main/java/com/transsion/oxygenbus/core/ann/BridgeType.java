/*
 * Marker annotation for bridge types; it has no members and exists only in source.
 */
package com.transsion.oxygenbus.core.ann;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface BridgeType {
}

/*
 * Collects shared numeric codes and string names for the bus: payload kinds, local and remote
 * targets, a wait timeout, action kinds, and service and function names.
 */
package com.transsion.oxygenbus.core;

public class CommonConstant {
    /**
     * 支持的数据类型
     */
    public static final int TYPE_PARCELABLE = 1;
    public static final int TYPE_JSON = 2;
    public static final int TYPE_BINDER = 3;
    public static final int TYPE_NULL = 0;


    public static final int TYPE_DEFAULT = TYPE_JSON;
    /**
     * TYPE_REMOTE and TYPE_LOCAL reuse the values 2 and 1 that TYPE_JSON and TYPE_PARCELABLE also
     * use, so the two groups cannot be told apart by value alone; TYPE_DEFAULT above likewise
     * equals 2.
     */
    public static final int TYPE_REMOTE = 2;
    public static final int TYPE_LOCAL = 1;
    /**
     * 5 * 1000 evaluates to 5000, held as a long.
     */
    public static final long WAIT_TIMEOUT = 5 * 1000;


    public static final int ACTION_TYPE_REQUEST = 100;
    public static final int ACTION_TYPE_REQUEST_ONE_WAY = 105;
    public static final int ACTION_TYPE_REGISTER = 101;
    public static final int ACTION_TYPE_UNREGISTER = 102;
    public static final int ACTION_TYPE_RESPONSE = 103;
    public static final int ACTION_TYPE_ERR = 110;
    public static final int ACTION_TYPE_RESPONSE_IN_REGISTER = 104;



    public static final String SERVICE_NAME_KOLUN_PLUGIN = "kolun_plugin_service";
    public static final String FUNCTION_GET_BINDER = "getBinder";


    public static final String FUNCTION_ROUTE_PLUGIN = "routePlugin";
    public static final String OXYGEN_BINDER_TAG = "Oxygen";

    public static final String AI_SERVICE = "com.transsion.kolun.aiservice.service";

    public static final String AI_SERVICE_PACKAGE = "com.transsion.kolun.aiservice";

}

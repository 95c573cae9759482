/*
 * Handles a request path with its data, and exposes the Channel that carries requests.
 */
package com.transsion.oxygenbus.core;

import com.transsion.oxygenbus.core.channel.Channel;

public interface RequestHandler {
    Object invoke(String path,Object data);
    Channel getChannel();
}

package com.transsion.aiservice.oxygenbus.service;

/**
 * Marker interface with no methods, implemented by PluginServiceImpl.
 */
public interface BaseService {
}

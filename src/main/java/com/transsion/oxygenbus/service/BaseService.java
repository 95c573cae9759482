package com.transsion.oxygenbus.service;

/**
 * desc : 服务类接口
 */
public interface BaseService {

}

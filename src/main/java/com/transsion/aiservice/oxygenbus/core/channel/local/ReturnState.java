package com.transsion.aiservice.oxygenbus.core.channel.local;

/**
 * Server Return State
 */
public enum ReturnState {
    //if Function RETURN is ONE_WAY
    ONE_WAY
}

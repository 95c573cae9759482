/*
 * Packs a value into an int behind the '0' tag field and reads it back. getValue returns
 * STATE_VALUE_UN_KNOW (only the sign bit set) when the tag field does not match.
 */
package com.transsion.aiservice.oxygenbus.state;

import com.transsion.aiservice.common.IntegerBitTools;

public class OxyGenState {
    public static final int STATE_VALUE_UN_KNOW = 0x80000000;
    public static final int STATE_VALUE_TAG = '0';
    public static int getValue(int data){
        int tag = IntegerBitTools.getValue(data,0,8);
        if(STATE_VALUE_TAG == tag){
            return IntegerBitTools.getValue(data,8,16);
        }
        return STATE_VALUE_UN_KNOW;
    }

    public static int putValue(int value){
        int data = IntegerBitTools.putValue(0,0,STATE_VALUE_TAG);
        data = IntegerBitTools.putValue(data,8,value);
        return data;
    }

}

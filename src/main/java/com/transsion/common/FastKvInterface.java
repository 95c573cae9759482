/*
 * Declares a string-keyed store with typed getters and setters for strings, ints, byte arrays and
 * generic objects, plus a save call.
 */
package com.transsion.common;

public interface FastKvInterface {

    String getString(String key, String defaultValue);

    int getInt(String key);

    <T> T getObject(String key);

    byte[] getByteArray(String key);

    <T> void putObject(String key, T value);

    void putString(String key, String value);

    void putInt(String key, int value);

    void putByteArray(String key, byte[] value);

    void save();

}

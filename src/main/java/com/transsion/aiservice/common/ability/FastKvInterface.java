/*
 * Declares a key-value storage contract with typed reads and writes for strings, ints, byte arrays
 * and arbitrary objects.
 */
package com.transsion.aiservice.common.ability;

public interface FastKvInterface {

    public String getString(String key, String defValue);
    public int getInt(String key);
    /**
     * The type T is inferred from the caller's assignment target, not from the stored value.
     */
    public <T>T getObject(String key);
    public byte[] getByteArray(String key);


    public <T>void putObject(String key, T value);
    public void putString(String key, String value);
    public void putInt(String key, int value);
    public void putByteArray(String key, byte[] value);
    public void save();
}

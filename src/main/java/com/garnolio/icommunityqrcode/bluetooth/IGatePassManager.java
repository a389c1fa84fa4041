package com.garnolio.icommunityqrcode.bluetooth;

public interface IGatePassManager
{
    /**
     * Sets the gate the manager talks to and the password that gate expects.
     */
    void init(String bluetoothDevice, String bluetoothDevicePassword);
}

package com.garnolio.icommunityqrcode.sockets;

public interface ISocketsManager {

    /**
     * Starts the server the remote gate's controller connects to.
     */
    void init();
}

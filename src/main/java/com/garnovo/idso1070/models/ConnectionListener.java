/*
 * Receives each parsed ResponsePacket plus connection and disconnection events.
 */
package com.garnovo.idso1070.models;

public interface ConnectionListener {
    public void newPacketFound(ResponsePacket packet);
    public void connected();
    public void disconnected();
}

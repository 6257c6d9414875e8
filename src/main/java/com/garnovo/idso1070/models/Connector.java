package com.garnovo.idso1070.models;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A link to the scope: it sends command packets, feeds what arrives to the parser and tells every
 * ConnectionListener about connects, disconnects and each response packet.
 */
public abstract class Connector {
    protected IDSO1070_Parser parser = new IDSO1070_Parser();
    public boolean isConnected = false;
    protected boolean isSendingCommands = false;
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

    public abstract void open();

    public abstract void close();

    public abstract void send(CommandPacket commandPacket);

    public abstract void pushCommands(List<CommandPacket> packets);

    public abstract void pushCommand(CommandPacket commandPacket);

    /**
     * True from a pushCommands until every queued command has been answered.
     */
    public boolean getIsSendingCommands() {
        return isSendingCommands;
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    protected void notifyConnectListeners() {
        for (ConnectionListener listener : connectionListeners) {
            listener.connected();
        }
    }

    protected void notifyDisconnectListeners() {
        for (ConnectionListener listener : connectionListeners) {
            listener.disconnected();
        }
    }

    protected void notifyNewPacket(ResponsePacket packet) {
        for (ConnectionListener listener : connectionListeners) {
            listener.newPacketFound(packet);
        }
    }
}

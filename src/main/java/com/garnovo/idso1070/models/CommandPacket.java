/*
 * Wraps the byte array sent to the scope as one command. The default form is four bytes, with STX
 * in byte 0 and the command code in byte 1, and setData fills the other positions.
 */
package com.garnovo.idso1070.models;

public class CommandPacket {
    private long timeouts = 1000L;
    private byte[] buffer;
    private static final int STX = 0x55;
    private int bufferSize = 4;

    public CommandPacket() {
        buffer = new byte[bufferSize];
        buffer[0] = STX;
    }

    public CommandPacket(Commands commandType) {
        buffer = new byte[bufferSize];
        buffer[0] = STX;
        buffer[1] = (byte) commandType.getValue();
    }

    public CommandPacket(byte[] data) {
        this.buffer = data;
    }

    public long getTimeouts() {
        return timeouts;
    }

    public void setTimeouts(long timeouts) {
        this.timeouts = timeouts;
    }

    public void setCommand(Commands command) {
        buffer[1] = (byte) command.getValue();
    }

    /**
     * Writes the low 8 bits of data at position, and positions outside the buffer throw; the
     * result is true whenever bufferSize is nonzero.
     */
    public boolean setData(int position, int data) {
        boolean isSet = false;
        if (bufferSize != 0) {
            buffer[position] = (byte) data;
            isSet = true;
        }
        return isSet;
    }

    public byte[] getPacket() {
        return buffer;
    }

    public void setPacket(byte[] packet) {
        this.buffer = packet;
    }
}

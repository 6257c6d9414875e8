/*
 * Wraps one fixed-size reply frame as a byte array that IDSO1070_Parser fills. Bytes 3 to 6 hold
 * the command the reply answers, and TCPConnector compares them with its queued command.
 */
package com.garnovo.idso1070.models;

import java.util.Arrays;

public class ResponsePacket{

    private byte[] buffer;

    private int bufferSize;

    public ResponsePacket(int size){
        buffer = new byte[size];
        bufferSize = size;
    }

    public byte[] getBytes(){
        // Returns the internal array itself, so any change the caller makes alters the packet.
        return buffer;
    }

    public byte getData(int index){
        if(bufferSize == 0)
            throw new NullPointerException();

        return buffer[index];
    }

    public byte[] getSentCommand() {
        return buffer == null ? null : Arrays.copyOfRange(buffer, 3, 7);
    }

    public byte getCommandID() {
        return buffer[4];
    }

    public byte getCommandType() {
        return buffer[3];
    }

    public void setRawData(int position, int data){
        // The cast keeps only the low 8 bits, so 0x1FF is stored as 0xFF.
        buffer[position] = ((byte) data);
    }
}

/*
 * Collects bytes read from the device connection and cuts them into fixed frames of
 * NetConfig.DATA_SIZE bytes. addDataToParser appends bytes to a 10 KB buffer. Each parseNext call
 * first drops bytes until the buffer starts with the two header bytes, then returns one frame if a
 * whole frame is present, or null if not. Callers repeat parseNext until it returns null.
 */
package com.garnovo.idso1070.models;

public class IDSO1070_Parser {
    public static final String TAG = "IDSO1070_Parser";
    private static final byte StxChar = (byte)0xFF;
    private static final byte SecChar = (byte)0x01;
    private static final byte EtxChar = (byte)0xCE;

    private static final int HeaderSize = 2;
    long time1;
    long time2;
    private ResponsePacket foundPacket = null;
    private Buffer buffer;

    public IDSO1070_Parser(){
        buffer = new Buffer(1024 * 10);
    }

    public void addDataToParser(byte incomingData[], int length)
    {
        buffer.Append(incomingData, length);
    }

    public ResponsePacket parseNext() {
        time1 = System.currentTimeMillis();
            //sync if neccecary
            foundPacket = null;

            // Each seekTo call drops at least one byte, so this loop always ends. It stops on a
            // valid header or when fewer than two bytes are left.
            while (buffer.getSize() >= HeaderSize && bufferValid() == false) {
                seekTo(StxChar);
            }
            if (buffer.getSize() >= HeaderSize && bufferValid()) {
                // A valid header with fewer than DATA_SIZE bytes behind it makes parseNext return
                // null, and the bytes are kept for the next call.
                if (buffer.getSize() >= NetConfig.DATA_SIZE) {
                    foundPacket = new ResponsePacket(NetConfig.DATA_SIZE);

                    for (int i = 0; i < NetConfig.DATA_SIZE; ++i)
                    {
                        foundPacket.setRawData(i, buffer.GetData(i));
                    }
                    buffer.Discard(NetConfig.DATA_SIZE);
                }
            }
            time2 = System.currentTimeMillis();
            return foundPacket;
    }

    public Boolean bufferValid()
    {
        if(buffer.getSize() >= HeaderSize) {
            if(buffer.GetData(0) != StxChar)
                return false;
            if(buffer.GetData(1) != SecChar)
                return false;
            if(buffer.getSize() >= NetConfig.DATA_SIZE)
            {
                // Index 508 is the last byte of a DATA_SIZE frame. It is checked only once the
                // whole frame is buffered, so a frame whose last byte differs fails here and the
                // loop in parseNext resyncs.
                if(buffer.GetData(508) != EtxChar)
                    return false;
            }
        }
        return true;
    }

    public void seekTo(byte value)
    {
        int i;
        // Starts at 1 so the byte at 0, which failed the check, is always dropped. If value is
        // absent, every byte is discarded.
        for(i = 1; i < buffer.getSize(); ++i)
        {
            if(buffer.GetData(i) == value)
                break;
        }
        buffer.Discard(i);
    }

    private static int unsignedToBytes(byte b) {
        return b & 0xFF;
    }
}

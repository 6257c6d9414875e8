package com.garnovo.idso1070.models;

/**
 * Byte queue of a fixed capacity for IDSO1070_Parser: data is appended at the end and discarded
 * from the front. Appending past the capacity drops the oldest bytes.
 */
class Buffer {
    private final byte[] data;
    private int size = 0;

    Buffer(int capacity) {
        data = new byte[capacity];
    }

    void Append(byte[] incoming, int length) {
        if (length > data.length) {
            System.arraycopy(incoming, length - data.length, data, 0, data.length);
            size = data.length;
            return;
        }
        if (size + length > data.length) {
            Discard(size + length - data.length);
        }
        System.arraycopy(incoming, 0, data, size, length);
        size += length;
    }

    int getSize() {
        return size;
    }

    byte GetData(int index) {
        return data[index];
    }

    void Discard(int count) {
        count = Math.min(count, size);
        System.arraycopy(data, count, data, 0, size - count);
        size -= count;
    }
}

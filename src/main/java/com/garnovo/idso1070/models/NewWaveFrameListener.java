package com.garnovo.idso1070.models;

/**
 * 产生新的一帧数据待绘制通知。
 */
public interface NewWaveFrameListener {
    /**
     * 当找到新一帧数据时，触发该事件。
     */
    void newWaveFrameFound();
}

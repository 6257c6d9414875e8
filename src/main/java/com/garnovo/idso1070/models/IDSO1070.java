/*
 * Holds the oscilloscope model state that a concrete device subclass works on: two channels, the
 * trigger, the time base, the capture and scope modes, the memory depth and the selected channel,
 * plus abstract methods that subclasses implement. loadDefaultSettings creates the channels and
 * the trigger, so it must run before any method that reads them, such as getEnabledChannelsCount
 * or getPacketsNumber. From the memory depth, the time base and the enabled channels the model
 * works out how many 500-sample packets make one frame. Each call to notifyNewWaveFrameFound calls
 * every registered listener.
 */
package com.garnovo.idso1070.models;

import com.garnovo.idso1070.models.Converter.TimeBaseConverter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 提供 DSO_1070的 Model。
 */
public abstract class IDSO1070 {
    public final static int verticalDivsCount = 8;
    public final static int horizDivsCount = 10;

    /**
     * upperCenter and lowerCenter sit 60 above and below center. loadDefaultSettings puts channel
     * 1 and the trigger level at upperCenter and channel 2 at lowerCenter, so the two channels
     * start at different positions.
     */
    public final static int center = 128;
    public final static int upperCenter = 188;
    public final static int lowerCenter = 68;

    /**
     * getPacketsNumber divides by this value, so each packet carries this many samples.
     */
    public final static int samplesCountPerPacket = 500;

    public final static int minSample = 8;
    public final static int maxSample = 248;

    //region 成员和构造函数
    private int memoryDepth = 2000;
    protected AutoMeasure autoMeasure;
    protected CaptureMode captureMode;
    protected ScopeMode scopeMode;

    protected UpdateUIListener updateUIListener;

    /**
     * 设置 UI 监听器。
     */
    public void setUpdateUIListener(UpdateUIListener updateUIListener) {
        this.updateUIListener = updateUIListener;
    }

    /**
     * 获取或设置内存深度。
     */
    public int getMemoryDepth() {
        return memoryDepth;
    }

    /**
     * There is no range check here. getSamplesNumberOfOneFrame treats only the exact value 2000 in
     * a special way.
     */
    public void setMemoryDepth(int memoryDepth) {
        this.memoryDepth = memoryDepth;
    }

    /**
     * 枚举波形插值类型。
     */
    public enum InterpolateType {
        /**
         * 正弦
         */
        SIN,
        /**
         * 线性
         */
        LINEAR,
        /**
         * 阶梯
         */
        STEP
    }

    /**
     * 枚举采集模式。
     */
    public enum CaptureMode {
        /**
         * 卷动模式
         */
        ROLL,
        /**
         * 扫描模式
         */
        SCAN,
        /**
         * 正常模式
         */
        NORMAL
    }

    /**
     * 枚举扫描模式。
     */
    public enum ScopeMode {
        /**
         * 模拟
         */
        ANALOG,
        /**
         * 数字
         */
        DIGITAL
    }


    /**
     * 获取通道1。
     */
    public Channel getChannel1() {
        return channel1;
    }

    protected Channel channel1;


    /**
     * 获取通道2。
     */
    public Channel getChannel2() {
        return channel2;
    }

    protected Channel channel2;

    /**
     * 获取自动测量对象。
     */
    public AutoMeasure getAutoMeasure() {
        return autoMeasure;
    }

    /**
     * getSamplesNumberOfOneFrame, samplesNumPerTimeBase and intervalOfTwoSamples all read this
     * field. loadDefaultSettings sets it to HDIV_2uS.
     */
    protected TimeBase timeBase;

    /**
     * 获取或设置时间基。
     */
    public TimeBase getTimeBase() { return timeBase; }

    /**
     * Only stores the value; nothing else in this class changes.
     */
    public void setTimeBase(TimeBase timeBase) {
        this.timeBase = timeBase;
    }

    protected Trigger trigger;

    /**
     * 获取触发对象。
     */
    public Trigger getTrigger() {
        return trigger;
    }

    protected Connector connector;

    /**
     * 获取连接对象。
     */
    public Connector getConnector() {
        return connector;
    }

    /**
     * 插值类型。
     */
    protected InterpolateType interpolateType = InterpolateType.SIN;

    /**
     * 获取选中的通道。
     */
    public Channel selectedChannel;

    /**
     * 获取或设置捕捉模式。
     */
    public CaptureMode getCaptureMode() { return captureMode; }

    public void setCaptureMode(CaptureMode captureMode) { this.captureMode = captureMode; }

    /**
     * 获取或设置扫描模式。
     */
    public ScopeMode getScopeMode() { return scopeMode; }

    public void setScopeMode(ScopeMode scopeMode) { this.scopeMode = scopeMode; }


    //endregion

    // region 接口实现

    /**
     * 重置默认值。
     */
    public void loadDefaultSettings() {
        // Replaces any existing channel and trigger objects with new ones. References kept from
        // earlier getChannel1, getChannel2 or getTrigger calls then no longer belong to this
        // model.
        channel1 = new Channel("CH1");
        channel2 = new Channel("CH2");

        trigger = new Trigger();

        trigger.setTriggerLevel(upperCenter);
        trigger.setTriggerMode(Trigger.TriggerMode.AUTO);

        channel1.setEnabled(true);
        channel1.setInputCoupling(InputCoupling.AC);
        channel1.setVerticalDiv(VoltageDiv.VDIV_1V);
        channel1.setVerticalPosition(upperCenter);
        channel1.setAttenuationFactor(AttenuationFactor.X1);

        channel2.setEnabled(true);
        channel2.setInputCoupling(InputCoupling.AC);
        channel2.setVerticalDiv(VoltageDiv.VDIV_1V);
        channel2.setVerticalPosition(lowerCenter);
        channel2.setAttenuationFactor(AttenuationFactor.X1);

        timeBase = TimeBase.HDIV_2uS;
        // selectedChannel is pointed at the new channel1 object, so it stays in step with the
        // replaced channels.
        selectedChannel = channel1;

        captureMode = CaptureMode.NORMAL;
        scopeMode = ScopeMode.ANALOG;

    }

    /**
     * 获取已启用的通道数。
     */
    public int getEnabledChannelsCount() {
        // Reads channel1 and channel2 with no null check, so loadDefaultSettings must have run
        // first. The result is 0, 1 or 2.
        int channelsCount = 0;
        if (channel1.isEnabled()) {
            channelsCount += 1;
        }

        if (channel2.isEnabled()) {
            channelsCount += 1;
        }
        return channelsCount;
    }

    /**
     * 获取采样地址个数。
     */
    public int getSamplesNumberOfOneFrame() {
        // Example: depth 2000 with HDIV_5uS gives 2500, which is samplesNumPerTimeBase 250 times
        // horizDivsCount 10, just as 2000 is 200 times 10. Any other depth or time base returns
        // the depth unchanged.
        int number = getMemoryDepth();
        if ((number == 2000) && (timeBase == TimeBase.HDIV_5uS)) {
            number = 2500;
        }
        return number;
    }

    /**
     * 取得每格样本数。
     */
    public int samplesNumPerTimeBase() {
        return timeBase == TimeBase.HDIV_5uS ? 250 : 200;
    }

    /**
     * 获取包个数。
     */
    public int getPacketsNumber() {
        // Example: depth 2000, both channels on and a time base other than HDIV_5uS gives 2000 * 2
        // / 500 = 8 packets. At HDIV_5uS it gives 2500 * 2 / 500 = 10. One channel at 2000 gives
        // 4. Integer division drops any remainder.
        int channelsCount = getEnabledChannelsCount();
        //如果无通道打开, 没有包
        if (channelsCount == 0) {
            return 0;
        }
        int samplesCount = getSamplesNumberOfOneFrame();
        return samplesCount * channelsCount / samplesCountPerPacket;
    }

    public double intervalOfTwoSamples() {
        // Divides the time base, converted to seconds, by samplesNumPerTimeBase, so the divisor is
        // 250 at HDIV_5uS and 200 otherwise.
        return TimeBaseConverter.toSeconds(timeBase) / samplesNumPerTimeBase();
    }

    public abstract void exitApp();

    /**
     * 发送命令包。
     * @param commandPackets 待发送命令包集合。
     */
    public abstract void sendCommands(List<CommandPacket> commandPackets);

    /**
     * 设置通道开关状态。
     * @param source 指定了状态的设备对象。
     */
    public abstract void setChannelsStatus(IDSO1070 source);

    /**
     * 设置水平时基档位。
     */
    public abstract void setTimeBase(IDSO1070 source);

    /**
     * 设置水平时基为下一档。
     */
    public abstract void setTimeBaseToNext();

    /**
     * 设置水平时基为上一档。
     */
    public abstract void setTimeBaseToPrevious();

    /**
     * 设置通道1输入耦合。
     * @param inputCoupling 输入耦合类型。
     */
    public abstract void setCh1Coupling(InputCoupling inputCoupling);

    /**
     * 设置通道2输入耦合。
     * @param inputCoupling 输入耦合类型。
     */
    public abstract void setCh2Coupling(InputCoupling inputCoupling);

    /**
     * 设置触发通道。
     * @param triggerChannel 触发通道。
     */
    public abstract void setTriggerChannel(Trigger.TriggerChannel triggerChannel);

    /**
     * 设置触发模式。
     * @param triggerMode 触发模式。
     */
    public abstract void setTriggerMode(Trigger.TriggerMode triggerMode);

    /**
     * 设置触发斜率。
     * @param triggerSlope 触发斜率。
     */
    public abstract void setTriggerSlope(Trigger.TriggerSlope triggerSlope);

    /**
     * 设置电压档位到下一档。
     */
    public abstract void setVoltageDivToNext();
    /**
     * 设置电压档位到上一档。
     */
    public abstract void setVoltageDivToPrevious();

    public abstract void sendSettings(IDSO1070 idso1070);
    //endregion

    /**
     * 产生新的一帧数据待绘制通知。
     */
    private List<NewWaveFrameListener> newWaveFrameListeners = new CopyOnWriteArrayList<>();

    /**
     * 添加"新数据帧找到"监听。
     * @param listener "新数据帧找到"监听。
     */
    public void addNewWaveFrameListener(NewWaveFrameListener listener) {
        // Duplicates are allowed: a listener added twice stays registered twice.
        newWaveFrameListeners.add(listener);
    }

    /**
     * 删除"新数据帧找到"监听。
     * @param listener "新数据帧找到"监听。
     */
    public void removeNewWaveFrameListener(NewWaveFrameListener listener) {
        // List.remove drops only the first matching entry, so a listener added twice needs two
        // removals.
        newWaveFrameListeners.remove(listener);
    }

    /**
     * 通知对象发出产品“新数据帧找到”事件。
     */
    public void notifyNewWaveFrameFound() {
        // The loop runs over a snapshot, so a listener may be added or removed from inside
        // newWaveFrameFound (Autoset removes itself) or from another thread. A listener added
        // twice is called twice.
        for (NewWaveFrameListener listener : newWaveFrameListeners) {
            listener.newWaveFrameFound();
        }
    }
}

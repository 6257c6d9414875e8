/*
 * Finds usable vertical scales and a time base by reacting to each new wave frame from the scope.
 * start() sends a starting setup and registers this object as a frame listener. newWaveFrameFound
 * then dispatches on autosetStatus to search CH1's volts/div, then CH2's, then a time base; each
 * step sends commands and waits for the next frame to judge them. The ch*VoltsOk and ch*NoSignal
 * flags carry results between stages. prepareEnd applies them, unregisters the listener and
 * returns to InitialState, where further frames are ignored.
 */
package com.garnovo.idso1070.models;

import android.util.Log;

import java.util.List;

public class Autoset implements NewWaveFrameListener {
    /**
     * Stages of the search: InitialState means idle, and each other stage names the routine run on
     * every frame.
     */
    enum AutosetStatus {
        InitialState,
        FindCh1Volts,
        FindCh2Volts,
        FindTimeBase
    }

    private static String TAG = Autoset.class.getSimpleName();
    IDSO1070 scope;
    AutosetStatus autosetStatus = AutosetStatus.InitialState;
    /**
     * Set when a channel's peak-to-peak fell inside the target range; they decide which channels
     * are used for the time base and which are enabled at the end.
     */
    boolean ch1VoltsOk;
    boolean ch2VoltsOk;
    /**
     * Cleared only when findTimeBase accepted a period count on that channel; prepareEnd uses them
     * to pick the trigger channel.
     */
    boolean ch1NoSignal;
    boolean ch2NoSignal;
    /**
     * Each volts/div step is judged first at minTimeBase and then at maxTimeBase before the search
     * moves to the next step.
     */
    TimeBase minTimeBase = TimeBase.HDIV_2uS;
    TimeBase maxTimeBase = TimeBase.HDIV_10mS;
    /**
     * findTimeBase gives up on a channel once the scope reaches this time base.
     */
    TimeBase stopTimeBase = TimeBase.HDIV_100mS;
    /**
     * Exclusive bounds on measured Vpp: values 61 through 223 accept a vertical scale, while 60
     * and 224 do not.
     */
    short minVpp = 60;
    short maxVpp = 224;
    /**
     * Inclusive bounds on the period count that accept a time base, so both 4 and 10 pass.
     */
    int minPeriodsNum = 4;
    int maxPeriodsNum = 10;

    public Autoset(IDSO1070 scope) {
        this.scope = scope;
    }

    @Override
    public void newWaveFrameFound() {
        // Called once per frame; each handler either advances the stage or sends new settings and
        // waits for the following frame.
        switch (autosetStatus) {
            case InitialState:
                break;
            case FindCh1Volts:
                findCh1Volts();
                break;
            case FindCh2Volts:
                findCh2Volts();
                break;
            case FindTimeBase:
                findTimeBase();
                break;
        }
    }

    public void start() {
        Log.w(TAG, "Autoset 开始了...");
        // The stage is set to FindCh1Volts before the listener is added, so any frame delivered
        // after registration is handled by findCh1Volts.
        prepareStart();
        scope.addNewWaveFrameListener(this);
    }

    /**
     * Sends the whole starting setup in one sendSettings call and resets the result flags, so a
     * repeated start() begins from the same state.
     */
    private void prepareStart() {
        IDSO1070 settings = new RealIDSO1070(scope);
        //将USBScope POD触发模式设置为自动模式
        settings.getTrigger().setTriggerMode(Trigger.TriggerMode.AUTO);
        settings.getTrigger().setTriggerChannel(Trigger.TriggerChannel.CH1);
        settings.getTrigger().setTriggerLevel(IDSO1070.center);
        //设置通道垂直位置
        settings.getChannel1().setVerticalPosition(IDSO1070.center);
        settings.getChannel2().setVerticalPosition(IDSO1070.center);
        //设置两个通道的IC为交流
        settings.getChannel1().setInputCoupling(InputCoupling.AC);
        settings.getChannel2().setInputCoupling(InputCoupling.AC);
        //设置通道的垂直等级
        settings.getChannel1().setVerticalDiv(VoltageDiv.VDIV_5V);
        settings.getChannel2().setVerticalDiv(VoltageDiv.VDIV_5V);
        //首先启用Ch1
        settings.getChannel1().setEnabled(true);
        settings.getChannel2().setEnabled(false);
        //设置最小时间基础
        settings.setTimeBase(minTimeBase);
        //将全部的设置发送给USBScope POD
        scope.sendSettings(settings);
        //发送完毕

        //初始化数据
        ch1NoSignal = true;
        ch2NoSignal = true;
        ch1VoltsOk = false;
        ch2VoltsOk = false;

        autosetStatus = AutosetStatus.FindCh1Volts;
    }

    /**
     * Judges CH1's current volts/div from this frame's Vpp. Inside the range, the search moves on
     * to CH2. Outside it, a time base other than maxTimeBase is only switched to maxTimeBase and
     * the same scale is measured again on the next frame. At maxTimeBase the scale steps once
     * toward VDIV_10mV and the time base returns to minTimeBase; at VDIV_10mV, CH1 is given up.
     * Example: at VDIV_5V with Vpp 20 at HDIV_2uS, the next frame is taken at HDIV_10mS; if Vpp is
     * still 20 there, the scale drops one step and the time base returns to HDIV_2uS.
     */
    private void findCh1Volts() {
        AutoMeasure.getInstance().calculate(scope.getChannel1());
        short vpp = AutoMeasure.getInstance().getVpp(scope.getChannel1());

        if (minVpp < vpp && vpp < maxVpp) {
            ch1VoltsOk = true;
            Log.e(TAG, "找到了CH1的电压挡位");
            prepareFindCh2Volts();

        } else if (scope.getTimeBase() == maxTimeBase) {
            if (scope.getChannel1().getVerticalDiv() == VoltageDiv.VDIV_10mV) {
                // 电压太小了直接按照CH2来做
                ch1VoltsOk = false;
                Log.e(TAG, "没有找到了CH1的电压");
                prepareFindCh2Volts();
            } else {
                IDSO1070 settings = new RealIDSO1070(scope);
                VoltageDiv voltageDiv = settings.getChannel1().previousVoltageDiv();
                //将当前设置更新为新的电压档位
                settings.getChannel1().setVerticalDiv(voltageDiv);
                // The new scale, minTimeBase and a sample pull go out together in one sendCommands
                // call.
                List<CommandPacket> commandPackets = CommandsGenerator.getCh1VoltageDivCommands(settings);
                //开始测量下一个电压档位
                settings.setTimeBase(minTimeBase);
                commandPackets.addAll(CommandsGenerator.getTimebaseCommands(settings));
                commandPackets.addAll(CommandsGenerator.getPullSamplesCommands(settings));
                //发送命令
                scope.sendCommands(commandPackets);
            }
        } else {
            IDSO1070 settings = new RealIDSO1070(scope);
            //直接设置到最大的时间基准
            settings.setTimeBase(maxTimeBase);
            // Only the time base changes here; the volts/div is kept so that the same scale is
            // checked again at maxTimeBase.
            scope.setTimeBase(settings);
        }
    }

    /**
     * Same search as findCh1Volts, applied to CH2; a match and giving up at VDIV_10mV both lead to
     * prepareFindTimeBase, and ch2VoltsOk records which one happened.
     */
    private void findCh2Volts() {
        AutoMeasure.getInstance().calculate(scope.getChannel2());
        short vpp = AutoMeasure.getInstance().getVpp(scope.getChannel2());

        if (minVpp < vpp && vpp < maxVpp) {
            ch2VoltsOk = true;
            Log.e(TAG, "找到了CH2的电压挡位");

            prepareFindTimeBase();
        } else if (scope.getTimeBase() == maxTimeBase) {
            if (scope.getChannel2().getVerticalDiv() == VoltageDiv.VDIV_10mV) {
                // 电压太小了直接按照时基来做
                ch2VoltsOk = false;
                Log.e(TAG, "没有找到了CH2的电压");

                prepareFindTimeBase();
            } else {
                IDSO1070 settings = new RealIDSO1070(scope);
                VoltageDiv voltageDiv = settings.getChannel2().previousVoltageDiv();
                //将当前设置更新为新的电压档位
                settings.getChannel2().setVerticalDiv(voltageDiv);
                List<CommandPacket> commandPackets = CommandsGenerator.getCh2VoltageDivCommands(settings);
                //开始测量下一个电压档位
                settings.setTimeBase(minTimeBase);
                commandPackets.addAll(CommandsGenerator.getTimebaseCommands(settings));
                commandPackets.addAll(CommandsGenerator.getPullSamplesCommands(settings));
                //发送命令
                scope.sendCommands(commandPackets);
            }
        } else {
            IDSO1070 settings = new RealIDSO1070(scope);
            //直接设置到最大的时间基准
            settings.setTimeBase(maxTimeBase);
            scope.setTimeBase(settings);
        }
    }

    /**
     * Counts periods on CH1 if its scale was found, otherwise on CH2, so when both were found only
     * CH1 decides the time base and ch2NoSignal stays true. Each frame outside 4..10 periods steps
     * the time base once through setTimeBaseToNext. At stopTimeBase the channel is marked as
     * having no signal. With neither channel found, the search ends at once.
     */
    private void findTimeBase() {
        if (ch1VoltsOk) {
            Channel channel = scope.getChannel1();
            AutoMeasure.getInstance().calculate(channel);
            int periodsNum = AutoMeasure.getInstance().getPeriodCount(channel);

            if (minPeriodsNum <= periodsNum && periodsNum <= maxPeriodsNum) {
                ch1NoSignal = false;
                prepareEnd();
            } else {
                if (scope.getTimeBase() == stopTimeBase) {
                    ch1NoSignal = true;
                    prepareEnd();
                } else {
                    scope.setTimeBaseToNext();
                }
            }
        } else if (ch2VoltsOk) {
            Channel channel = scope.getChannel2();
            AutoMeasure.getInstance().calculate(channel);
            int periodsNum = AutoMeasure.getInstance().getPeriodCount(channel);

            if (minPeriodsNum <= periodsNum && periodsNum <= maxPeriodsNum) {
                ch2NoSignal = false;
                prepareEnd();
            } else {
                if (scope.getTimeBase() == stopTimeBase) {
                    ch2NoSignal = true;
                    prepareEnd();
                } else {
                    scope.setTimeBaseToNext();
                }
            }
        } else {
            prepareEnd();
        }
    }

    /**
     * Switches the search to CH2 alone, starting it at VDIV_5V and HDIV_2uS as CH1 was started,
     * with the trigger moved to CH2.
     */
    private void prepareFindCh2Volts() {
        IDSO1070 settings = new RealIDSO1070(scope);
        settings.getChannel1().setEnabled(false);
        settings.getChannel2().setEnabled(true);
        //设置CH2的垂直位置
        settings.getChannel2().setVerticalPosition(IDSO1070.center);
        //设置CH2的垂直档位
        settings.getChannel2().setVerticalDiv(VoltageDiv.VDIV_5V);
        //触发通道和时间基准
        settings.trigger.setTriggerChannel(Trigger.TriggerChannel.CH2);
        settings.setTimeBase(TimeBase.HDIV_2uS);
        //将设置发送到USBScope POD
        List<CommandPacket> commandPackets = CommandsGenerator.getAllScopeCommands(settings);
        scope.sendCommands(commandPackets);

        autosetStatus = AutosetStatus.FindCh2Volts;
    }

    /**
     * Enables only the channel whose scale was found, with CH1 taking priority, and starts the
     * time base sweep at HDIV_5nS. If neither scale was found, the enable flags stay as the scope
     * has them.
     */
    private void prepareFindTimeBase() {
        IDSO1070 settings = new RealIDSO1070(scope);
        if (ch1VoltsOk) {
            settings.getChannel1().setEnabled(true);
            settings.getChannel2().setEnabled(false);
        } else if (ch2VoltsOk) {
            settings.getChannel1().setEnabled(false);
            settings.getChannel2().setEnabled(true);
        }
        settings.setTimeBase(TimeBase.HDIV_5nS);
        List<CommandPacket> commandPackets = CommandsGenerator.getAllScopeCommands(settings);
        scope.sendCommands(commandPackets);
        autosetStatus = AutosetStatus.FindTimeBase;
    }

    /**
     * Resetting the stage and removing the listener end the frame-driven search. When no scale was
     * found, nothing is sent and the scope keeps its last search settings.
     */
    private void prepareEnd() {
        autosetStatus = AutosetStatus.InitialState;
        scope.removeNewWaveFrameListener(this);
        if (ch1VoltsOk || ch2VoltsOk) {
            IDSO1070 settings = new RealIDSO1070(scope);
            //启用找到的通道
            if (ch1VoltsOk) {
                settings.getChannel1().setEnabled(true);
            } else {
                settings.getChannel1().setEnabled(false);
            }
            if (ch2VoltsOk) {
                settings.getChannel2().setEnabled(true);
            } else {
                settings.getChannel2().setEnabled(false);
            }
            //垂直位置
            if (ch1VoltsOk && !ch2VoltsOk || !ch1VoltsOk && ch2VoltsOk) {
                if (ch1VoltsOk)
                    settings.getChannel1().setVerticalPosition(IDSO1070.center);
                else if (ch2VoltsOk)
                    settings.getChannel2().setVerticalPosition(IDSO1070.center);
            } else {
                settings.getChannel1().setVerticalPosition(IDSO1070.upperCenter);
                settings.getChannel2().setVerticalPosition(IDSO1070.lowerCenter);
            }
            //触发通道（CH1 or CH2）和触发电平
            if (ch1NoSignal && ch2NoSignal) {
                if (ch1VoltsOk) {
                    settings.trigger.setTriggerChannel(Trigger.TriggerChannel.CH1);
                    settings.trigger.setTriggerLevel(settings.getChannel1().getVerticalPosition());
                } else if (ch2VoltsOk) {
                    settings.trigger.setTriggerChannel(Trigger.TriggerChannel.CH2);
                    settings.trigger.setTriggerLevel(settings.getChannel2().getVerticalPosition());
                } else {
                    settings.trigger.setTriggerChannel(Trigger.TriggerChannel.CH1);
                    settings.trigger.setTriggerLevel(settings.getChannel1().getVerticalPosition());
                }
            } else if (!ch1NoSignal) {
                settings.trigger.setTriggerChannel(Trigger.TriggerChannel.CH1);
                settings.trigger.setTriggerLevel(settings.getChannel1().getVerticalPosition());
            } else if (!ch2NoSignal) {
                settings.trigger.setTriggerChannel(Trigger.TriggerChannel.CH2);
                settings.trigger.setTriggerLevel(settings.getChannel2().getVerticalPosition());
            }
            //将全部的设置发送给USB SCOPE POD
            scope.sendSettings(settings);
            //发送完毕
        }
        Log.w(TAG, "Autoset 结束了");
    }
}

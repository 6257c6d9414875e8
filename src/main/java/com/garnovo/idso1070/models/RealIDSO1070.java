/*
 * Drives a connected oscilloscope: command lists built by CommandsGenerator go out through the
 * connector, and response packets delivered to newPacketFound are decoded back into the channel,
 * trigger, capture and time-base fields. A connection starts a chain in which EEROM pages are
 * requested; page 12 hands the calibration data to the native interpolator, and then the full
 * settings are sent and battery polling begins. The public setters build a new RealIDSO1070 from
 * the current settings, change one value on it and send commands built from it, while this
 * object's own fields follow from the device's replies. Sample packets are assembled in order into
 * per-channel arrays, then corrected, interpolated and published as frames.
 */
package com.garnovo.idso1070.models;

import android.util.Log;

import com.garnovo.idso1070.IDSO1070Native;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RealIDSO1070 extends IDSO1070 implements ConnectionListener {
    private static final String TAG = "RealIDSO1070";
    /**
     * Shared by every instance. While it is false, setVoltageDivToPrevious sends nothing, but
     * setVoltageDivToNext ignores it and still steps up.
     */
    public static boolean isHold = true;
    /**
     * Set from bit 4 of byte 7 of the last sample packet of a frame, just before
     * notifyNewWaveFrameFound. A frame dropped while commands are being sent leaves it unchanged.
     */
    public static boolean waveisfound=false;
    /**
     * Created when the EEROM read finishes, and cancelled and cleared on disconnect, so null means
     * no battery polling is running.
     */
    private Timer batteryTimer;
    /**
     * The pending reset of each half-received sequence; a new step cancels the one before it.
     */
    private Timer resetFreqDivTimer;
    /**
     * Pending return of parseCh1VoltsDivStatus to S0, restarted on each partial step of the CH1
     * volts-div sequence; restoreCh2DivTimer does the same for CH2.
     */
    private Timer restoreCh1DivTimer;
    private Timer restoreCh2DivTimer;
    public CommandsGenerator commandsGenerator;
    /**
     * Also cleared by parseStartCaptureResponse, so a capture started by the device begins again
     * at packet 0.
     */
    private int expectedPacketIndex = 0;
    /**
     * 0 when no divisor half is held, 1 after the low half (function 0x12) and 2 after the high
     * half (0x13). The opposite half completes the value and sets it back to 0.
     */
    private int recvFreqDivStatus = 0;
    /**
     * Divisor under assembly: the low 16 bits come from the 0x12 reply and the high 16 bits from
     * the 0x13 reply, in either order.
     */
    private int freqDiv = 0;
    /**
     * CH1 relay factors, each set to 1 or 0.1 by parseRelayResponse; RL3 and RL4 below serve CH2.
     * Until a relay has reported, its field holds Java's default 0.0, which makes the volts-div
     * product 0.
     */
    private double ch1VoltageRL1;
    private double ch1VoltageRL2;
    /**
     * The 1, 2 or 5 mantissa of the CH1 volts div from function 0x06, multiplied by both relay
     * factors in updateCh1VoltsDiv.
     */
    private double ch1Voltage125;
    private double ch2VoltageRL3;
    private double ch2VoltageRL4;
    private double ch2Voltage125;
    /**
     * Progress of each channel's three-part volts-div reply; S0 means idle or just completed.
     */
    private ParseChVoltsDivStatus parseCh1VoltsDivStatus = ParseChVoltsDivStatus.S0;
    private ParseChVoltsDivStatus parseCh2VoltsDivStatus = ParseChVoltsDivStatus.S0;

    public RealIDSO1070() {
    }

    /**
     * Builds a settings-only object: new Channel and Trigger objects made from the given ones, the
     * other fields taken as they are, with no connector set and no listener registered.
     * selectedChannel keeps the source's reference, so on the new object it is neither its own
     * channel1 nor its own channel2.
     */
    public RealIDSO1070(IDSO1070 idso1070Settings) {
        channel1 = new Channel(idso1070Settings.channel1);
        channel2 = new Channel(idso1070Settings.channel2);
        trigger = new Trigger(idso1070Settings.trigger);
        timeBase = idso1070Settings.timeBase;
        selectedChannel = idso1070Settings.selectedChannel;
        captureMode = idso1070Settings.captureMode;
        scopeMode = idso1070Settings.scopeMode;
    }

    /**
     * Used for a live device: creates channels named CH1 and CH2 and a default trigger, selects
     * CH1, and registers this object with the connector so that connected, disconnected and
     * newPacketFound are called on it.
     */
    public RealIDSO1070(Connector connector) {
        channel1 = new Channel("CH1");
        channel2 = new Channel("CH2");
        trigger = new Trigger();
        this.connector = connector;
        selectedChannel = channel1;
        connector.addConnectionListener(this);
    }

    /**
     * Gets the fpga version and reads the eerom flash memory
     */
    private void readFPGAVersionAndEEROM() {
        // The replies come back as 0xEE packets handled by processResponseTypeEE, and page 12 ends
        // the read.
        List<CommandPacket> commands = CommandsGenerator.getReadEEROMCommands(this);
        connector.pushCommands(commands);
    }

    /**
     * Sends all the scope settings to initialize the scope
     */
    private void initializeDevice() {
        List<CommandPacket> commands = CommandsGenerator.getAllScopeCommands(this);
        connector.pushCommands(commands);
    }

    /**
     * Handles the event of reading the EEROM has finished
     */
    private void readEEROMHasDone() {
        // Runs after page 12 has been parsed and lerp_init has been called, so the device is
        // configured only once calibration is loaded; battery polling starts after the settings
        // are queued.
        initializeDevice();
        startReadBatteryLevel();
    }

    /**
     * Called when connection has been closed
     */
    @Override
    public void disconnected() {
        // Stops battery polling only; the freq-div and volts-div reset timers are left to run out
        // on their own.
        stopReadBatteryLevel();
    }

    /**
     * Called when connection has been opened
     */
    @Override
    public void connected() {
        // Starts the start-up chain, which ends in readEEROMHasDone when EEROM page 12 arrives.
        readFPGAVersionAndEEROM();
    }

    /**
     * 接收到数据的回调
     *
     * @param rp ResponsePacket
     */
    @Override
    public void newPacketFound(ResponsePacket rp) {
        // Command type bytes are compared as signed Java bytes: -86 is 0xAA (sample data), 85 is
        // 0x55 (FPGA replies) and -18 is 0xEE (EEROM pages). Any other type is ignored.
        switch (rp.getCommandType()) {
            case -86:
                processResponseTypeAA(rp);
                break;
            case 85:
                parseFPGAResponse(rp);
                break;
            case -18:
                processResponseTypeEE(rp);
        }
    }

    /**
     * Sets the next time div
     */
    @Override
    public void setTimeBaseToNext() {
        // Steps one ordinal up and stops at HDIV_200mS without wrapping. timeBase is not changed
        // here; it changes only when the freq-div replies reach syncTimeBaseFromFreqDiv.
        int newTimeBaseValue = timeBase.ordinal() + 1;
        if (newTimeBaseValue <= TimeBase.HDIV_200mS.ordinal()) {
            TimeBase newTimeBase = TimeBase.values()[newTimeBaseValue];
            sendTimeBaseCommands(newTimeBase);
        }
    }

    /**
     * Sets the previous time div
     */
    @Override
    public void setTimeBaseToPrevious() {
        Log.d(TAG, "setTimeBaseToPrevious()");
        // Steps one ordinal down and stops at HDIV_5nS; as with the step up, timeBase follows from
        // the replies.
        int newTimeBaseValue = timeBase.ordinal() - 1;
        if (newTimeBaseValue >= TimeBase.HDIV_5nS.ordinal()) {
            TimeBase newTimeBase = TimeBase.values()[newTimeBaseValue];
            sendTimeBaseCommands(newTimeBase);
        }
    }

    /**
     * Sets the next voltage div of the selected channel
     */
    @Override
    public void setVoltageDivToNext() {
        Log.d(TAG, "setVoltageDivToNext()");
        // Acts on selectedChannel, which parseRamChannelSelectionResponse moves to the only
        // enabled channel. The step stops at VDIV_5V and does not check isHold.
        int newVoltageDiv = selectedChannel.getVerticalDiv().ordinal() + 1;
        if (newVoltageDiv <= VoltageDiv.VDIV_5V.ordinal()) {
            VoltageDiv voltageDiv = VoltageDiv.values()[newVoltageDiv];
            Log.d(TAG, "即将调大电压挡位到:" + voltageDiv.toString());
            setSelectedChannelVoltsDivTo(voltageDiv);
        }
    }

    /**
     * Sets the previous voltage div of the selected channel
     */
    @Override
    public void setVoltageDivToPrevious() {
        Log.d(TAG, "setVoltageDivToPrevious()");
        // Stops at VDIV_10mV, and the command is sent only while isHold is true.
        int newVoltageDiv = selectedChannel.getVerticalDiv().ordinal() - 1;
        if (newVoltageDiv >= VoltageDiv.VDIV_10mV.ordinal()) {
            VoltageDiv voltageDiv = VoltageDiv.values()[newVoltageDiv];
            Log.d(TAG, "即将调小电压挡位到：" + voltageDiv.toString());
            if (isHold) {
                setSelectedChannelVoltsDivTo(voltageDiv);
            }
        }
    }

    /**
     * Sets the new scope settings (one or both channels are enabled or disabled)
     *
     * @param rSettings IDSO1070 is rSettings object that holds the required data
     */
    @Override
    public void setChannelsStatus(IDSO1070 rSettings) {
        // rSettings is used as given, with no new object built from it. When it has no enabled
        // channel, the sample-pull commands are left off the batch.
        List<CommandPacket> commands = CommandsGenerator.getChannelStatusCommands(rSettings);
        if (rSettings.getEnabledChannelsCount() != 0) {
            commands.addAll(CommandsGenerator.getPullSamplesCommands(rSettings));
        }
        connector.pushCommands(commands);
    }

    /**
     * Sets the coupling of the channel 1: dc or ac
     *
     * @param newCoupling New coupling type
     */
    @Override
    public void setCh1Coupling(InputCoupling newCoupling) {
        // Changes only the new object's CH1 coupling; this object's coupling follows once
        // parseCouplingResponse sees the device's reply. The sample-pull commands go in the same
        // batch, after the coupling commands.
        IDSO1070 settings = new RealIDSO1070(this);
        settings.getChannel1().setInputCoupling(newCoupling);
        List<CommandPacket> commands = CommandsGenerator.getCh1CouplingCommands(settings);
        commands.addAll(CommandsGenerator.getPullSamplesCommands(settings));
        connector.pushCommands(commands);
    }

    /**
     * Same pattern as setCh1Coupling, applied to CH2.
     */
    @Override
    public void setCh2Coupling(InputCoupling newCoupling) {
        IDSO1070 settings = new RealIDSO1070(this);
        settings.getChannel2().setInputCoupling(newCoupling);
        List<CommandPacket> commands = CommandsGenerator.getCh2CouplingCommands(settings);
        commands.addAll(CommandsGenerator.getPullSamplesCommands(settings));
        connector.pushCommands(commands);
    }

    /**
     * Sets the trigger channel
     *
     * @param newTriggerChannel New trigger channel
     */
    @Override
    public void setTriggerChannel(Trigger.TriggerChannel newTriggerChannel) {
        // Trigger source and slope share one command, so the slope sent is the current one carried
        // by the new object.
        IDSO1070 settings = new RealIDSO1070(this);
        settings.getTrigger().setTriggerChannel(newTriggerChannel);
        List<CommandPacket> commands = new ArrayList<>();
        commands.add(CommandsGenerator.getTriggerSourceAndSlopeCommand(settings));
        commands.addAll(CommandsGenerator.getPullSamplesCommands(settings));
        connector.pushCommands(commands);
    }

    /**
     * Sets the trigger slope
     *
     * @param newTriggerSlope Trigger slope
     */
    @Override
    public void setTriggerSlope(Trigger.TriggerSlope newTriggerSlope) {
        // Sends the same combined source-and-slope command as setTriggerChannel, carrying the
        // current trigger channel.
        IDSO1070 settings = new RealIDSO1070(this);
        settings.getTrigger().setTriggerSlope(newTriggerSlope);
        List<CommandPacket> commands = new ArrayList<>();
        commands.add(CommandsGenerator.getTriggerSourceAndSlopeCommand(settings));
        commands.addAll(CommandsGenerator.getPullSamplesCommands(settings));
        connector.pushCommands(commands);
    }

    /**
     * Sets the trigger mode
     *
     * @param newTriggerMode Trigger mode
     */
    @Override
    public void setTriggerMode(Trigger.TriggerMode newTriggerMode) {
        // This object's trigger mode is set again from bits 1 and 2 of the start-capture reply in
        // parseStartCaptureResponse.
        IDSO1070 settings = new RealIDSO1070(this);
        settings.getTrigger().setTriggerMode(newTriggerMode);
        List<CommandPacket> commands = new ArrayList<>();
        commands.add(CommandsGenerator.getTriggerModeCommand(settings));
        commands.addAll(CommandsGenerator.getPullSamplesCommands(settings));
        connector.pushCommands(commands);
    }

    /**
     * Sends all the supplied settings to the scope
     *
     * @param settings IDSO1070 to send
     */
    @Override
    public void sendSettings(IDSO1070 settings) {
        // Unlike the single-setting methods, this method appends no sample-pull commands of its
        // own.
        List<CommandPacket> commands = CommandsGenerator.getAllScopeCommands(settings);
        connector.pushCommands(commands);
    }

    /**
     * Sets the supplied time base
     *
     * @param settings The settings to update
     */
    @Override
    public void setTimeBase(IDSO1070 settings) {
        // Sends time-base and sample-pull commands only. sendTimeBaseCommands, used by the step
        // methods, also puts channel-status commands between them.
        List<CommandPacket> commands = CommandsGenerator.getTimebaseCommands(settings);
        commands.addAll(CommandsGenerator.getPullSamplesCommands(settings));
        connector.pushCommands(commands);
    }

    /**
     * Sends all this commands to the scope
     *
     * @param commands There commands to send
     */
    @Override
    public void sendCommands(List<CommandPacket> commands) {
        connector.pushCommands(commands);
    }

    /**
     * Closes the connection
     */
    @Override
    public void exitApp() {
        connector.close();
    }

    /************************
     * PRIVATE METHODS
     ************************/

    private void parseFPGAResponse(ResponsePacket rp) {
        // Byte 4 of the raw packet is the function ID, and the handlers read their payload from
        // bytes 5 and 6. Unlisted IDs are ignored.
        byte functionID = rp.getBytes()[4];
        switch (functionID) {
            //触发源
            case 0x05:
                parseTriggerSourceAndSlopeResponse(rp);
                break;
            //读取A通道零位置,读取B通道零位置
            case 0x0B:
                parseCh1ZeroLevelResponse(rp);
                break;
            case 0x0C:
                parseCh2ZeroLevelResponse(rp);
                break;
            //触发电平的值（水平线位置）
            case 0x0D:
                parseTriggerLevelResponse(rp);
                break;
            //分频系数---1
            case 0x12:
                parseFreqDivLow2BytesResponse(rp);
                break;
            //分频系数---2
            case 0x13:
                parseFreqDivHigh2BytesResponse(rp);
                break;
            //电压挡位 1、2、5
            case 0x06:
                parseVoltsDiv125(rp);
                break;
            //开关继电器命令
            case 0x03:
                parseRelayResponse(rp);
                break;
            //序列读出AB通道的开关状态
            case 0x15:
                parseRamChannelSelectionResponse(rp);
                break;
            //开始采样
            case 0x02:
                parseStartCaptureResponse(rp);
                break;
        }
    }

    private void processResponseTypeAA(ResponsePacket rp) {
        // Only function 4 carries samples; other 0xAA packets are dropped.
        byte functionID = rp.getBytes()[4];
        switch (functionID) {
            case 4:
                processSampleData(rp);
                break;
        }
    }

    private void processResponseTypeEE(ResponsePacket rp) {
        // Pages 0, 4 and 7 to 12 are stored, and other pages are only logged. Page 12 completes
        // the read whether or not the earlier pages arrived.
        int pagNum = rp.getData(5);
        Log.d(TAG, "收到EEROM数据" + Utility.bytesToHexString(rp.getBytes()));
        Log.d(TAG, "页号:" + pagNum);
        switch (pagNum) {
            case 0:
                parseEEROMPage0(rp);
                break;
            case 4:
                parseEeromPage4(rp);
                break;
            case 7:
                parseEEROMPage7(rp);
                break;
            case 8:
                parseEEROMPage8(rp);
                break;
            case 9:
                parseEEROMPage9(rp);
                break;
            case 10:
                parseEEROMPage10(rp);
                break;
            case 11:
                parseEEROMPage11(rp);
                break;
            case 12:
                parseEEROMPage12(rp);
                readEEROMHasDone();
                break;
        }
    }

    private void processSampleData(ResponsePacket rp) {
        byte[] packet = rp.getBytes();
        // Bit 5 of byte 7 must be set, or the packet is skipped without touching
        // expectedPacketIndex. The low four bits give the packet index, so 0x23 passes as packet
        // 3.
        if (!Utility.isSet(packet[7], 5)) {
            Log.d(TAG, "没有采集结束，返回。");
            return;
        }
        int packetIndex = packet[7] & 0x0F;
        // expectedPacketIndex holds the index expected next, so packets must arrive as 0, 1, 2 ...
        // up to getLastPacketIndex(). Any mismatch resets it to 0 and drops that packet, even a
        // packet 0, so collection resumes only with the following packet 0.
        if (expectedPacketIndex == packetIndex) {
            expectedPacketIndex++;
            receiveSamplesPacket(rp, packetIndex);
            if (packetIndex == getLastPacketIndex()) {
                expectedPacketIndex = 0;
                Log.d(TAG,waveisfound+"222222222");
                // expectedPacketIndex is already back at 0 here. While the connector is still
                // sending a command batch, the completed frame is therefore discarded without
                // correction, interpolation or notification.
                if (connector.getIsSendingCommands())
                    return;
                // Correction runs before interpolation because lerp_update reads the corrected
                // sample arrays.
                fixAdDiff();
                interpolateSamples();
                if (Utility.isSet(packet[7], 4)) {
                    waveisfound = true;
                } else {
                    waveisfound = false;
                }

                notifyNewWaveFrameFound();
            }
        } else {
            Log.w(TAG, "等待的小包序号" + Integer.toString(expectedPacketIndex) + " != 收到的小包序号" + Integer.toString(packetIndex));
            expectedPacketIndex = 0;
        }
    }

    private void parseVoltsDiv125(ResponsePacket rp) {
        // Bits 0-1 carry the CH1 mantissa and bits 2-3 the CH2 one, so 0x09 gives CH1 2 and CH2 5.
        // The code 3 leaves the old value, yet both state machines still advance.
        byte[] packet = rp.getBytes();
        //CH1电压挡位
        switch (packet[5] & 0x3) {
            case 0:  //00  1
                ch1Voltage125 = 1d;
                break;
            case 1:  //01  2
                ch1Voltage125 = 2d;
                break;
            case 2:  //10  5
                ch1Voltage125 = 5d;
                break;
            default:
                break;
        }
        updateCh1VoltsDivStatusAfterReceived125();
        //CH2电压挡位
        switch ((packet[5] >> 2) & 0x3) {
            case 0:  //00  1
                ch2Voltage125 = 1d;
                break;
            case 1:  //01  2
                ch2Voltage125 = 2d;
                break;
            case 2:  //10  5
                ch2Voltage125 = 5d;
                break;
            default:
                break;
        }
        updateCh2VoltsDivStatusAfterReceived125();
    }


    private void parseRelayResponse(ResponsePacket rp) {
        // Each relay has two byte values that are bitwise complements (0x80/0x7F, 0x02/0xFD,
        // 0x40/0xBF, 0x04/0xFB); the first of each pair sets the factor to 1 and the second to
        // 0.1. Any other byte goes to parseCouplingResponse, whose values do not overlap these.
        byte[] bytes = rp.getBytes();
        switch (bytes[5]) {
            case (byte) 0x80:
                ch1VoltageRL1 = 1;
                break;
            case 0x7F:
                ch1VoltageRL1 = 0.1;
                break;
            case 2:
                ch1VoltageRL2 = 1;
                break;
            case (byte) 0xFD:
                ch1VoltageRL2 = 0.1;
                break;
            case 0x40:
                ch2VoltageRL3 = 1;
                break;
            case (byte) 0xBF:
                ch2VoltageRL3 = 0.1;
                break;
            case 0x04:
                ch2VoltageRL4 = 1;
                break;
            case (byte) 0xFB:
                ch2VoltageRL4 = 0.1;
                break;
            default:
                // Not a relay value, so it is a coupling response
                parseCouplingResponse(rp);
                break;
        }
        // Advances the channel's volts-div state machine for relay values only, after the factor
        // above has been stored, so a sequence completed here multiplies the fresh factor.
        switch (bytes[5]) {
            case (byte) 0x80:
            case 0x7F:
                updateCh1VoltsDivStatusAfterReceivedRL1();
                break;
            case (byte) 0xBF:
            case 0x40:
                updateCh2VoltsDivStatusAfterReceivedRL3();
                break;
            case (byte) 0xFD:
            case 2:
                updateCh1VoltsDivStatusAfterReceivedRL2();
                break;
            case (byte) 0xFB:
            case 0x04:
                updateCh2VoltsDivStatusAfterReceivedRL4();
                break;
        }
    }

    private void parseFreqDivLow2BytesResponse(ResponsePacket rp) {
        byte[] packet = rp.getBytes();
        // The payload is little-endian in bytes 5 and 6; for example, 0x90, 0x01 gives 400.
        int fsPeriod = (packet[5] & 0xFF) + ((packet[6] & 0xFF) << 8);
        //未接收到数据，接收的是低位数据
        if (recvFreqDivStatus == 0) {
            recvFreqDivStatus = 1;
            freqDiv = fsPeriod;
            resetRecvFreqStatusAfterDelay();
        } else if (recvFreqDivStatus == 2) {
            // The high half came first, so this low half completes the divisor: high 0x0001 then
            // low 400 gives 65536 + 400 = 65936. A second low half in a row is ignored.
            recvFreqDivStatus = 0;
            freqDiv += fsPeriod;
            Log.d(TAG, "分频系数：" + freqDiv);
            syncTimeBaseFromFreqDiv(freqDiv);
        }
    }

    private void parseFreqDivHigh2BytesResponse(ResponsePacket rp) {
        byte[] packet = rp.getBytes();
        int fsPeriod = (packet[5] & 0xFF) + ((packet[6] & 0xFF) << 8);
        //未接收到数据，接收的是高位数据
        if (recvFreqDivStatus == 0) {
            recvFreqDivStatus = 2;
            // The high half is shifted into bits 16-31, so a half of 0x8000 or more sets the int's
            // sign bit.
            freqDiv = fsPeriod << 16;
            resetRecvFreqStatusAfterDelay();
        } else if (recvFreqDivStatus == 1) {
            // The low half came first, so the sum is the full divisor. A second high half while
            // status is 2 is ignored.
            recvFreqDivStatus = 0;
            freqDiv += fsPeriod << 16;
            Log.d(TAG, "分频系数：" + freqDiv);
            syncTimeBaseFromFreqDiv(freqDiv);
        } else if (recvFreqDivStatus == 2) {

        }
    }

    private void parseRamChannelSelectionResponse(ResponsePacket rp) {
        // Byte 5 gives the enabled-channel pattern. When only one channel stays on,
        // selectedChannel moves to it so that volts-div steps act on that channel. Unknown values
        // change nothing, but the UI is still notified.
        byte[] packet = rp.getBytes();
        switch (packet[5]) {
            case 0x00:
                Log.i(TAG, "两个通道都开");
                channel1.setEnabled(true);
                channel2.setEnabled(true);
                break;
            case 0x01:
                Log.i(TAG, "两个通道都关");
                channel1.setEnabled(false);
                channel2.setEnabled(false);
                // With neither channel enabled, receiveSamplesPacket stores nothing, so a frame
                // notification is raised here instead.
                notifyNewWaveFrameFound();
                break;
            case 0x08:
                Log.i(TAG, "只开CH1");
                channel1.setEnabled(true);
                channel2.setEnabled(false);
                selectedChannel = channel1;
                break;
            case 0x09:
                Log.i(TAG, "只开CH2");
                channel1.setEnabled(false);
                channel2.setEnabled(true);
                selectedChannel = channel2;
                break;
        }
        notifyUpdateUI();
    }

    private void parseStartCaptureResponse(ResponsePacket rp) {
        // Reset before decoding, so the first sample packet accepted after this reply must be
        // packet 0.
        expectedPacketIndex = 0;
        Log.d(TAG, "收到开始采集命令回复，小包序号清零");
        byte[] packet = rp.getBytes();
        // Bit 0 (roll) wins over bit 3 (scan), and bit 1 (auto) wins over bit 2 (single); 0x09
        // gives ROLL with NORMAL triggering.
        if (Utility.isSet(packet[5], 0)) {
            setCaptureMode(CaptureMode.ROLL);
        } else if (Utility.isSet(packet[5], 3)) {
            setCaptureMode(CaptureMode.SCAN);
        } else {
            setCaptureMode(CaptureMode.NORMAL);
        }
        Log.i(TAG, "当前采集模式：" + getCaptureMode().toString());
        if (Utility.isSet(packet[5], 1)) {
            getTrigger().setTriggerMode(Trigger.TriggerMode.AUTO);
        } else if (Utility.isSet(packet[5], 2)) {
            getTrigger().setTriggerMode(Trigger.TriggerMode.SINGLE);
        } else {
            getTrigger().setTriggerMode(Trigger.TriggerMode.NORMAL);
        }
        Log.i(TAG, "当前触发方式：" + getTrigger().getTriggerMode().toString());
    }

    private void parseTriggerSourceAndSlopeResponse(ResponsePacket rp) {
        byte[] packet = rp.getBytes();
        // Bits 0-1 pick the source (0 CH2, 1 CH1, 2 EXT, 3 leaves it unchanged), bit 4 picks
        // analog or digital mode and bit 7 the slope. For example, 0x91 gives CH1, ANALOG and
        // RISING_EDGE.
        switch (packet[5] & 0x3) {
            case 0:  //00
                getTrigger().setTriggerChannel(Trigger.TriggerChannel.CH2);
                break;
            case 1:  //01
                getTrigger().setTriggerChannel(Trigger.TriggerChannel.CH1);
                break;
            case 2:  //10
                getTrigger().setTriggerChannel(Trigger.TriggerChannel.EXT);
                break;
        }
        Log.d(TAG, "当前触发源：" + getTrigger().getTriggerChannel().toString());

        if (Utility.isSet(packet[5], 4)) {
            setScopeMode(ScopeMode.ANALOG);
        } else {
            setScopeMode(ScopeMode.DIGITAL);
        }
        Log.d(TAG, "当前仪器模式：" + getScopeMode().toString());

        if (Utility.isSet(packet[5], 7)) {
            getTrigger().setTriggerSlope(Trigger.TriggerSlope.RISING_EDGE);
        } else {
            getTrigger().setTriggerSlope(Trigger.TriggerSlope.FALLING_EDGE);
        }
        Log.d(TAG, "当前触发边沿：" + getTrigger().getTriggerSlope().toString());

    }

    private void parseEEROMPage0(ResponsePacket rp) {
        // The payload starts at byte 7. The ByteBuffer view does not move offset, so the PWM pairs
        // below reread the same bytes as nCaliLevel: CH1 pwmArray[i][0] equals nCaliLevel[2*i]
        // read as unsigned.
        int offset = 7;
        byte[] packet = rp.getBytes();
        ByteBuffer.wrap(packet, offset, 100).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(EeromData.nCaliLevel, 0,
                50);
        int i;
        // Nine rows per channel, indexed by the VoltageDiv ordinal in parseCh1ZeroLevelResponse,
        // where column 0 is read as the bottom PWM value and column 1 as the top. CH1 takes bytes
        // 7-42 and CH2 bytes 43-78, then the inner and outer trigger pairs take bytes 79-86.
        for (i = 0; i < 9; i++) {
            channel1.getPwmArray()[i][0] = packet[offset++] & 0xFF;
            channel1.getPwmArray()[i][0] += (packet[offset++] & 0xFF) << 8;
            channel1.getPwmArray()[i][1] = packet[offset++] & 0xFF;
            channel1.getPwmArray()[i][1] += (packet[offset++] & 0xFF) << 8;
        }
        for (i = 0; i < 9; i++) {
            channel2.getPwmArray()[i][0] = packet[offset++] & 0xFF;
            channel2.getPwmArray()[i][0] += (packet[offset++] & 0xFF) << 8;
            channel2.getPwmArray()[i][1] = packet[offset++] & 0xFF;
            channel2.getPwmArray()[i][1] += (packet[offset++] & 0xFF) << 8;
        }
        trigger.getInnerTriggerPwm()[0] = packet[offset++] & 0xFF;
        trigger.getInnerTriggerPwm()[0] += (packet[offset++] & 0xFF) << 8;
        trigger.getInnerTriggerPwm()[1] = packet[offset++] & 0xFF;
        trigger.getInnerTriggerPwm()[1] += (packet[offset++] & 0xFF) << 8;
        trigger.getOuterTriggerPwm()[0] = packet[offset++] & 0xFF;
        trigger.getOuterTriggerPwm()[0] += (packet[offset++] & 0xFF) << 8;
        trigger.getOuterTriggerPwm()[1] = packet[offset++] & 0xFF;
        trigger.getOuterTriggerPwm()[1] += (packet[offset] & 0xFF) << 8;
    }

    private void parseEeromPage4(ResponsePacket rp) {
        int length, offset = 7;
        byte[] packet = rp.getBytes();
        // Reads little-endian shorts into nFpgaAlert, capped at 100 bytes. Entries 16 and 17 pick
        // the correction modes of fixCh1AdDiff and fixCh2AdDiff.
        length = Math.min(100, EeromData.nFpgaAlert.length * 2);
        ByteBuffer.wrap(packet, offset, length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(EeromData.nFpgaAlert);
    }

    private void parseEEROMPage7(ResponsePacket rp) {
        byte[] packet = rp.getBytes();
        int offset = 7;
        // Pages 7, 8 and 9 fill CH1's correction entries 0-255 in chunks of 100, 100 and 56, and
        // pages 10 to 12 do the same for CH2. Bytes are stored signed, so entries are offsets from
        // -128 to 127, indexed by a raw 0-255 sample.
        for (int i = 0; i < 100; i++) {
            EeromData.adDiffFixData[0][i] = packet[offset + i];
        }
    }

    private void parseEEROMPage8(ResponsePacket rp) {
        byte[] packet = rp.getBytes();
        int offset = 7;
        for (int i = 0; i < 100; i++) {
            EeromData.adDiffFixData[0][i + 100] = packet[offset + i];
        }
    }

    private void parseEEROMPage9(ResponsePacket rp) {
        byte[] packet = rp.getBytes();
        int offset = 7;
        for (int i = 0; i < 56; i++) {
            EeromData.adDiffFixData[0][i + 200] = packet[offset + i];
        }
    }

    private void parseEEROMPage10(ResponsePacket rp) {
        byte[] packet = rp.getBytes();
        int offset = 7;
        for (int i = 0; i < 100; i++) {
            EeromData.adDiffFixData[1][i] = packet[offset + i];
        }
    }

    private void parseEEROMPage11(ResponsePacket rp) {
        byte[] packet = rp.getBytes();
        int offset = 7;
        for (int i = 0; i < 100; i++) {
            EeromData.adDiffFixData[1][i + 100] = packet[offset + i];
        }
    }

    /**
     * The last page stored. After its loop, EeromData.getBytes() is passed to the native
     * lerp_init, which has to happen before the first lerp_update in interpolateSamples.
     */
    private void parseEEROMPage12(ResponsePacket rp) {
        byte[] packet = rp.getBytes();
        int offset = 7;
        for (int i = 0; i < 56; i++) {
            EeromData.adDiffFixData[1][i + 200] = packet[offset + i];
        }
        //传数据到硬解算法地址
        IDSO1070Native.lerp_init(EeromData.getBytes());
    }

    private int getLastPacketIndex() {
        // processSampleData treats this index as the end of a frame.
        return getPacketsNumber() - 1;
    }

    private void receiveSamplesPacket(ResponsePacket rp, int packetIndex) {
        // With no channel enabled, nothing is stored.
        if (getEnabledChannelsCount() == 2) {
            receiveBothChannelsData(rp, packetIndex);
        } else if (channel1.isEnabled() && !channel2.isEnabled()) {
            receiveChannel1Data(rp, packetIndex);
        } else if (!channel1.isEnabled() && channel2.isEnabled()) {
            receiveChannel2Data(rp, packetIndex);
        }
    }

    private void receiveBothChannelsData(ResponsePacket rp, int packetIndex) {
        // Packet 0 starts a new frame, so the lengths restart there and later packets append.
        if (packetIndex == 0) {
            channel1.setLength(0);
            channel2.setLength(0);
        }
        int offset = 8;
        // Bytes alternate CH1, CH2, so a packet yields half as many samples per channel as it has
        // bytes, and packet n begins at sample n * 250; packet 2 writes from index 500.
        int index = packetIndex * 250;
        int i, j;
        for (i = 0, j = 0; i < samplesCountPerPacket; i += 2, j++) {
            // A grounded channel records its vertical position instead of the byte, giving a flat
            // trace at its zero level.
            if (channel1.getInputCoupling() == InputCoupling.GND) {
                channel1.getSamples()[index + j] = (short) channel1.getVerticalPosition();
            } else {
                channel1.getSamples()[index + j] = (short) (rp.getData(offset + i) & 0xFF);
            }
            if (channel2.getInputCoupling() == InputCoupling.GND) {
                channel2.getSamples()[index + j] = (short) channel2.getVerticalPosition();
            } else {
                channel2.getSamples()[index + j] = (short) (rp.getData(offset + i + 1) & 0xFF);
            }
            // Sample index 0 resets the minimum and maximum, so they cover the current frame
            // alone.
            statisticCh1Max(index + j, channel1.getSamples()[index + j]);
            statisticCh1Min(index + j, channel1.getSamples()[index + j]);
            statisticCh2Max(index + j, channel2.getSamples()[index + j]);
            statisticCh2Min(index + j, channel2.getSamples()[index + j]);
        }
        channel1.setLength(channel1.getLength() + j);
        channel2.setLength(channel2.getLength() + j);
    }

    private void receiveChannel1Data(ResponsePacket rp, int packetIndex) {
        if (packetIndex == 0) {
            channel1.setLength(0);
        }
        int offset = 8;
        // A single channel uses every byte, so packet n starts at n * samplesCountPerPacket.
        int index = packetIndex * samplesCountPerPacket;
        int i;
        for (i = 0; i < samplesCountPerPacket; i++) {
            if (channel1.getInputCoupling() == InputCoupling.GND) {
                channel1.getSamples()[index + i] = (short) channel1.getVerticalPosition();
            } else {
                channel1.getSamples()[index + i] = (short) (rp.getData(offset + i) & 0xFF);
            }
            statisticCh1Max(index + i, channel1.getSamples()[index + i]);
            statisticCh1Min(index + i, channel1.getSamples()[index + i]);
        }
        channel1.setLength(channel1.getLength() + i);
    }

    private void receiveChannel2Data(ResponsePacket rp, int packetIndex) {
        if (packetIndex == 0) {
            channel2.setLength(0);
        }
        int offset = 8;
        int index = packetIndex * samplesCountPerPacket;
        int i;
        for (i = 0; i < samplesCountPerPacket; i++) {
            if (channel2.getInputCoupling() == InputCoupling.GND) {
                channel2.getSamples()[index + i] = (short) channel2.getVerticalPosition();
            } else {
                channel2.getSamples()[index + i] = (short) (rp.getData(offset + i) & 0xFF);
            }
            statisticCh2Max(index + i, channel2.getSamples()[index + i]);
            statisticCh2Min(index + i, channel2.getSamples()[index + i]);
        }
        channel2.setLength(channel2.getLength() + i);
    }

    private void fixAdDiff() {
        // Runs only with exactly one channel enabled and a time base at or below HDIV_1uS by
        // ordinal. fixCh1AdDiff returns early for a disabled CH1.
        if (getEnabledChannelsCount() == 1) {
            if (timeBase.ordinal() <= TimeBase.HDIV_1uS.ordinal()) {
                fixCh1AdDiff();
                fixCh2AdDiff();
            }
        }
    }

    private void fixCh1AdDiff() {
        if (!channel1.isEnabled())
            return;
        // Each pass handles one pair of samples. nFpgaAlert[16] selects the mode. If it is
        // nonzero, the odd sample is corrected using the even one as the table index. If it is
        // zero, the even sample moves to the odd slot and the corrected value goes in the even
        // slot.
        boolean bUseOnePoint = (EeromData.nFpgaAlert[16] == 0);
        if (!bUseOnePoint) {
            for (int i = 0; i < channel1.getLength() / 2; i++) {
                int nAdIdx = channel1.getSamples()[i * 2];
                // Example: samples 100 and 98, with table entry 3 at index 100, give 98 + 3 = 101,
                // which is clamped to 0-255 before it is stored.
                short voltPoint = (short) (channel1.getSamples()[i * 2 + 1] + EeromData.adDiffFixData[0][nAdIdx]);
                voltPoint = voltPoint > 0xFF ? 0xFF : (voltPoint < 0 ? 0 : voltPoint);
                channel1.getSamples()[i * 2 + 1] = voltPoint;
            }
        } else {
            for (int i = 0; i < channel1.getLength() / 2; i++) {
                int nAdIdx = channel1.getSamples()[i * 2];
                short voltPoint = (short) (channel1.getSamples()[i * 2 + 1] + EeromData.adDiffFixData[0][nAdIdx]);
                voltPoint = voltPoint > 0xFF ? 0xFF : (voltPoint < 0 ? 0 : voltPoint);
                channel1.getSamples()[i * 2 + 1] = channel1.getSamples()[i * 2];
                channel1.getSamples()[i * 2] = voltPoint;
            }
        }
    }

    private void fixCh2AdDiff() {
        // Mirrors fixCh1AdDiff with the roles swapped: the odd sample is the index into table row
        // 1, the even sample is corrected, and nFpgaAlert[17] selects the mode. When that entry is
        // nonzero, the odd value moves to the even slot and the corrected value goes to the odd
        // slot; when it is zero, only the even slot is replaced. Samples 98, 100 with entry 3 at
        // index 100 become 100, 101 or 101, 100.
        boolean bUseOnePoint = (EeromData.nFpgaAlert[17] == 0);
        if (!bUseOnePoint) {
            for (int i = 0; i < channel2.getLength() / 2; i++) {
                int nAdIdx = channel2.getSamples()[i * 2 + 1];
                short voltPoint = (short) (channel2.getSamples()[i * 2] + EeromData.adDiffFixData[1][nAdIdx]);

                voltPoint = voltPoint > 0xFF ? 0xFF : (voltPoint < 0 ? 0 : voltPoint);
                channel2.getSamples()[i * 2] = channel2.getSamples()[i * 2 + 1];
                channel2.getSamples()[i * 2 + 1] = voltPoint;

            }
        } else {
            for (int i = 0; i < channel2.getLength() / 2; i++) {
                int nAdIdx = channel2.getSamples()[i * 2 + 1];
                short voltPoint = (short) (channel2.getSamples()[i * 2] + EeromData.adDiffFixData[1][nAdIdx]);

                voltPoint = voltPoint > 0xFF ? 0xFF : (voltPoint < 0 ? 0 : voltPoint);
                channel2.getSamples()[i * 2] = voltPoint;
            }
        }
    }

    private void interpolateSamples() {
        boolean shouldInterpolate = false;
        // Interpolation runs at HDIV_1uS only with both channels on, and at HDIV_500nS or any
        // lower ordinal whatever the channels.
        if (timeBase == TimeBase.HDIV_1uS && getEnabledChannelsCount() == 2) {
            shouldInterpolate = true;
        } else if (timeBase.ordinal() <= TimeBase.HDIV_500nS.ordinal()) {
            shouldInterpolate = true;
        }
        if (shouldInterpolate) {
            // lerp_update fills the interpolated arrays from the raw ones using the time base, the
            // channelStatus code, the trigger settings, the trigger X position scaled by 100 (0.5
            // becomes 50), the memory depth and interpolateType. The first getMemoryDepth() values
            // are then copied back over the samples of each enabled channel.
            IDSO1070Native.lerp_update(channel1.getInterpolatedSamples(), channel2.getInterpolatedSamples(), channel1.getSamples(), channel2.getSamples(), timeBase.ordinal(), channelStatus(), getTrigger().getTriggerChannel().ordinal(), (int) (getTrigger().getXPosition() * 100.0), getTrigger().getTriggerLevel(), getTrigger().getTriggerSlope().ordinal(), getMemoryDepth(), interpolateType.ordinal());
            if (channel1.isEnabled()) {
                System.arraycopy(channel1.getInterpolatedSamples(), 0, channel1.getSamples(), 0, getMemoryDepth());
            }
            if (channel2.isEnabled()) {
                System.arraycopy(channel2.getInterpolatedSamples(), 0, channel2.getSamples(), 0, getMemoryDepth());
            }
        }
    }

    /**
     * Starts requesting battery level every 120 seconds
     */
    private void startReadBatteryLevel() {
        stopReadBatteryLevel();
        // Any running timer is cancelled first, so repeated calls keep a single poller. The
        // request is pushed at once and then every 120000 ms from the timer's own thread.
        batteryTimer = new Timer("HT BATTERY TIMER");
        batteryTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                CommandPacket commandPacket = new CommandPacket(new byte[]{0x57, 0x03, 0x00, 0x00});
                connector.pushCommand(commandPacket);
            }
        }, 0, 120000);
    }

    /**
     * Stops requesting battery level
     */
    private void stopReadBatteryLevel() {
        if (batteryTimer != null) {
            batteryTimer.cancel();
            batteryTimer = null;
        }
    }

    /**
     * Send all the necessary commands to set the new time base
     *
     * @param newTimeBase new TimeBase
     */
    private void sendTimeBaseCommands(TimeBase newTimeBase) {
        Log.i(TAG, "时基即将更改成:" + newTimeBase.toString());
        // timeBase on this object is not changed here; it follows from the freq-div replies.
        // Channel-status commands are sent between the time-base and sample-pull commands.
        IDSO1070 newSettings = new RealIDSO1070(this);
        newSettings.setTimeBase(newTimeBase);
        // Send all the necessary timebase commands
        List<CommandPacket> commands = CommandsGenerator.getTimebaseCommands(newSettings);
        commands.addAll(CommandsGenerator.getChannelStatusCommands(newSettings));
        commands.addAll(CommandsGenerator.getPullSamplesCommands(newSettings));
        connector.pushCommands(commands);
    }

    /**
     * Resets the freq div status
     */
    private void resetRecvFreqStatusAfterDelay() {
        // The 10 s timer restarts with each first half and runs on its own thread. If the other
        // half has not come by then, status returns to 0 and the held half is overwritten by the
        // next reply.
        if (resetFreqDivTimer != null) {
            resetFreqDivTimer.cancel();
        }
        resetFreqDivTimer = new Timer("RESET FREQ DIV TIMER");
        resetFreqDivTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                recvFreqDivStatus = 0;
            }
        }, 10000);
    }

    /**
     * Notifies that there is new data to update the UI
     */
    private void notifyUpdateUI() {
        if (updateUIListener != null) {
            updateUIListener.onUpdateUI();
        }
    }

    private void syncTimeBaseFromFreqDiv(int freqdiv) {
        // When the divisor maps to HDIV_2uS, the value held in CommandsGenerator.newTimeBase is
        // applied instead. setTimeBase below takes a TimeBase, so it resolves to that overload and
        // not to the command-sending setTimeBase(IDSO1070).
        TimeBase timeBase = CommandsGenerator.getTimebaseFromFreqDiv(freqdiv);
        if (timeBase == TimeBase.HDIV_2uS) {
            timeBase = CommandsGenerator.newTimeBase;
        }
        Log.d(TAG, "解析除了分频系数:" + freqdiv + "对应的时基是：" + timeBase.toString());
        setTimeBase(timeBase);
        notifyUpdateUI();
    }

    /**
     * Calculates the maximum CH1 sample
     */
    private void statisticCh1Max(int nSampleIdx, short sample) {
        if (nSampleIdx == 0) {
            channel1.setMaxSample(sample);
        } else {
            if (channel1.getMaxSample() < sample) {
                channel1.setMaxSample(sample);
            }
        }
    }

    /**
     * Calculates the minimum CH1 sample
     */
    private void statisticCh1Min(int nSampleIdx, short sample) {
        if (nSampleIdx == 0) {
            channel1.setMinSample(sample);
        } else {
            if (channel1.getMinSample() > sample) {
                channel1.setMinSample(sample);
            }
        }
    }


    /**
     * Calculates the maximum CH2 sample
     */
    private void statisticCh2Max(int nSampleIdx, short sample) {
        if (nSampleIdx == 0) {
            channel2.setMaxSample(sample);
        } else {
            if (channel2.getMaxSample() < sample) {
                channel2.setMaxSample(sample);
            }
        }
    }

    /**
     * Calculates the minimum CH2 sample
     */
    private void statisticCh2Min(int nSampleIdx, short sample) {
        if (nSampleIdx == 0) {
            channel2.setMinSample(sample);
        } else {
            if (channel2.getMinSample() > sample) {
                channel2.setMinSample(sample);
            }
        }
    }

    /**
     * The code passed to lerp_update: 1 for CH1 only, 2 for CH2 only, 3 for both and 0 for
     * neither.
     */
    private int channelStatus() {
        if (channel1.isEnabled() && !channel2.isEnabled()) {
            return 1;
        } else if (!channel1.isEnabled() && channel2.isEnabled()) {
            return 2;
        } else if (channel1.isEnabled() && channel2.isEnabled()) {
            return 3;
        }
        return 0;
    }

    /**
     * Updates the Channel 1 volts div after a 1,2,5 response has been received
     */
    private void updateCh1VoltsDivStatusAfterReceived125() {
        // A state other than S0 means the sequence is partial, so the 10 s reset restarts. S0
        // means all three parts have arrived, and the CH1 volts div is recomputed.
        parseCh1VoltsDivStatus = updateVoltsDivStatusAfterReceived125(parseCh1VoltsDivStatus);
        Log.d(TAG, "Ch1VoltsDivStatus=" + parseCh1VoltsDivStatus.toString());
        if (parseCh1VoltsDivStatus != ParseChVoltsDivStatus.S0) {
            restoreCh1VoltsDivStatusAfterDelay();
        } else {
            updateCh1VoltsDiv();
        }
    }

    /**
     * Updates the Channel 2 Volts div after a 1,2,5 response has been received
     */
    private void updateCh2VoltsDivStatusAfterReceived125() {
        parseCh2VoltsDivStatus = updateVoltsDivStatusAfterReceived125(parseCh2VoltsDivStatus);
        Log.d(TAG, "Ch2VoltsDivStatus=" + parseCh2VoltsDivStatus.toString());
        if (parseCh2VoltsDivStatus != ParseChVoltsDivStatus.S0) {
            restoreCh2VoltsDivStatusAfterDelay();
        } else {
            updateCh2VoltsDiv();
        }
    }

    /**
     * Updates the volts div status after a 1,2,5 response has been received
     *
     * @param parseVoltsDivStatus Current ParseChVoltsDivStatus
     * @return Returns the next parse ParseChVoltsDivStatus
     */
    private ParseChVoltsDivStatus updateVoltsDivStatusAfterReceived125(ParseChVoltsDivStatus parseVoltsDivStatus) {
        // A volts-div change is reported as a 1-2-5 reply plus two relay replies. This reply ends
        // the sequence from SR1R2 or SR2R1 and records itself from S0, SR1 or SR2; in states where
        // it has already been received, it leaves the state unchanged.
        if (parseVoltsDivStatus == ParseChVoltsDivStatus.S0) {
            return ParseChVoltsDivStatus.S125;
        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.S125) {

        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.SR1) {
            return ParseChVoltsDivStatus.SR1125;
        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.SR2) {
            return ParseChVoltsDivStatus.SR2125;
        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.S125R1
                || parseVoltsDivStatus == ParseChVoltsDivStatus.S125R2
                || parseVoltsDivStatus == ParseChVoltsDivStatus.SR1125) {

        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.SR1R2) {
            return ParseChVoltsDivStatus.S0;
        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.SR2R1) {
            return ParseChVoltsDivStatus.S0;
        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.SR2125) {

        }

        return parseVoltsDivStatus;
    }

    /**
     * Updates the channel 1 volts div status after a RL1 signal has been received
     */
    private void updateCh1VoltsDivStatusAfterReceivedRL1() {
        parseCh1VoltsDivStatus = updateVoltsDivStatusAfterReceivedRelay1OrRelay3(parseCh1VoltsDivStatus);
        Log.d(TAG, "Ch1VoltsDivStatus=" + parseCh1VoltsDivStatus.toString());
        if (parseCh1VoltsDivStatus != ParseChVoltsDivStatus.S0) {
            restoreCh1VoltsDivStatusAfterDelay();
        } else {
            updateCh1VoltsDiv();
        }
    }

    /**
     * Updates the volts div status after a RL3 signal has been received
     */
    private void updateCh2VoltsDivStatusAfterReceivedRL3() {
        parseCh2VoltsDivStatus = updateVoltsDivStatusAfterReceivedRelay1OrRelay3(parseCh2VoltsDivStatus);
        Log.d(TAG, "Ch2VoltsDivStatus=" + parseCh2VoltsDivStatus);
        if (parseCh2VoltsDivStatus != ParseChVoltsDivStatus.S0) {
            restoreCh2VoltsDivStatusAfterDelay();
        } else {
            updateCh2VoltsDiv();
        }
    }

    /**
     * Updates the volts div status after a RL1 or RL3 signal has been received
     *
     * @param parseVoltsDivStatus Current ParseChVoltsDivStatus
     * @return Returns the next parse ParseChVoltsDivStatus status
     */
    private ParseChVoltsDivStatus updateVoltsDivStatusAfterReceivedRelay1OrRelay3(ParseChVoltsDivStatus parseVoltsDivStatus) {
        // RL1 or RL3 ends the sequence from S125R2 or SR2125 and records itself from S0, S125 or
        // SR2. It is ignored in every state whose name already holds R1.
        if (parseVoltsDivStatus == ParseChVoltsDivStatus.S0) {
            return ParseChVoltsDivStatus.SR1;
        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.S125) {
            return ParseChVoltsDivStatus.S125R1;
        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.SR1) {
        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.SR2) {
            return ParseChVoltsDivStatus.SR2R1;
        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.S125R1) {

        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.S125R2) {
            return ParseChVoltsDivStatus.S0;
        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.SR1125) {

        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.SR1R2) {

        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.SR2R1) {

        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.SR2125) {
            return ParseChVoltsDivStatus.S0;
        }
        return parseVoltsDivStatus;
    }

    /**
     * Updates the channel 1 volts div status after a RL2 signal has been received
     */
    private void updateCh1VoltsDivStatusAfterReceivedRL2() {
        parseCh1VoltsDivStatus = updateVoltsDivStatusAfterReceivedRelay2OrRelay4(parseCh1VoltsDivStatus);
        Log.d(TAG, "Ch1VoltsDivStatus=" + parseCh1VoltsDivStatus.toString());
        if (parseCh1VoltsDivStatus != ParseChVoltsDivStatus.S0) {
            restoreCh1VoltsDivStatusAfterDelay();
        } else {
            updateCh1VoltsDiv();
        }
    }

    /**
     * Updates the channel 2 volts div after a RL4 signal has been received
     */
    private void updateCh2VoltsDivStatusAfterReceivedRL4() {
        parseCh2VoltsDivStatus = updateVoltsDivStatusAfterReceivedRelay2OrRelay4(parseCh2VoltsDivStatus);
        Log.d(TAG, "Ch2VoltsDivStatus=" + parseCh2VoltsDivStatus.toString());
        if (parseCh2VoltsDivStatus != ParseChVoltsDivStatus.S0) {
            restoreCh2VoltsDivStatusAfterDelay();
        } else {
            updateCh2VoltsDiv();
        }
    }

    /**
     * Updates the volts div status after a RL2 or RL4 signal has been received
     *
     * @param parseVoltsDivStatus Current ParseChVoltsDivStatus
     * @return Returns the next parse ParseChVoltsDivStatus status
     */
    private ParseChVoltsDivStatus updateVoltsDivStatusAfterReceivedRelay2OrRelay4(ParseChVoltsDivStatus parseVoltsDivStatus) {
        // RL2 or RL4 ends the sequence from S125R1 or SR1125 and records itself from S0, S125 or
        // SR1, and it is ignored where R2 was already received. Together with the other two
        // methods, each of the six arrival orders of the three replies returns to S0 on its third
        // distinct reply.
        if (parseVoltsDivStatus == ParseChVoltsDivStatus.S0) {
            return ParseChVoltsDivStatus.SR2;
        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.S125) {
            return ParseChVoltsDivStatus.S125R2;
        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.SR1) {
            return ParseChVoltsDivStatus.SR1R2;
        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.SR2) {

        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.S125R1) {
            return ParseChVoltsDivStatus.S0;
        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.S125R2) {

        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.SR1125) {
            return ParseChVoltsDivStatus.S0;
        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.SR1R2) {

        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.SR2R1) {

        } else if (parseVoltsDivStatus == ParseChVoltsDivStatus.SR2125) {

        }
        return parseVoltsDivStatus;
    }

    /**
     * Updates the volt div of the channel 1 using the relay and 1,2,5 values
     */
    private void updateCh1VoltsDiv() {
        // The product of the mantissa and both relay factors: 5 × 1 × 1 gives 5 V, and 1 × 0.1 ×
        // 0.1 gives 10 mV. If a factor is still 0.0, the product is 0, which
        // convertDoubleVoltsToEnumVolts maps to VDIV_1V.
        double ch1VoltsDivValue = ch1Voltage125 * ch1VoltageRL1 * ch1VoltageRL2;
        Log.d(TAG, "CH1 电压挡位：" + ch1VoltsDivValue);
        VoltageDiv ch1VoltsDiv = convertDoubleVoltsToEnumVolts(ch1VoltsDivValue);
        Log.d(TAG, "CH1 电压挡位：" + ch1VoltsDiv.toString());
        channel1.setVerticalDiv(ch1VoltsDiv);
        notifyUpdateUI();
    }

    /**
     * Updates the volts div of the channel 2 using the relay and 1,2,5 values
     */
    private void updateCh2VoltsDiv() {
        // Uses RL3 and RL4 as the CH2 relay factors, with the same rules as CH1.
        double ch2VoltsDivValue = ch2Voltage125 * ch2VoltageRL3 * ch2VoltageRL4;
        Log.d(TAG, "CH2 电压挡位：" + ch2VoltsDivValue);
        VoltageDiv ch2VoltsDiv = convertDoubleVoltsToEnumVolts(ch2VoltsDivValue);
        Log.d(TAG, "CH2 电压挡位：" + ch2VoltsDiv.toString());
        channel2.setVerticalDiv(ch2VoltsDiv);
        notifyUpdateUI();
    }

    /**
     * Restores the volts div status
     */
    private void restoreCh1VoltsDivStatusAfterDelay() {
        // Cancelling first keeps one pending reset per channel. After 10 s without a completed
        // sequence, the state returns to S0 without recomputing the volts div, and the stored
        // factors are kept.
        if (restoreCh1DivTimer != null) {
            restoreCh1DivTimer.cancel();
        }
        restoreCh1DivTimer = new Timer("RESTORE CH1 DIV TIMER");
        restoreCh1DivTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                parseCh1VoltsDivStatus = ParseChVoltsDivStatus.S0;
            }
        }, 10000);
    }

    /**
     * Restores the volts div status
     */
    private void restoreCh2VoltsDivStatusAfterDelay() {
        if (restoreCh2DivTimer != null) {
            restoreCh2DivTimer.cancel();
        }
        restoreCh2DivTimer = new Timer("RESTORE CH2 DIV TIMER");
        restoreCh2DivTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                parseCh2VoltsDivStatus = ParseChVoltsDivStatus.S0;
            }
        }, 10000);
    }

    /**
     * Converts a double volts to enum volts
     *
     * @param voltageDiv double Volts
     * @return VoltageDiv
     */
    private VoltageDiv convertDoubleVoltsToEnumVolts(double voltageDiv) {
        VoltageDiv voltsDiv;
        // The cast truncates, so a product picks a step only when its value times 1000 truncates
        // to one of the listed integers; 0.010000000000000002 gives 10. Anything else, including
        // 0, falls back to VDIV_1V.
        int intVoltageDiv = (int) (voltageDiv * 1000);
        switch (intVoltageDiv) {
            case 10:
                voltsDiv = VoltageDiv.VDIV_10mV;
                break;
            case 20:
                voltsDiv = VoltageDiv.VDIV_20mV;
                break;
            case 50:
                voltsDiv = VoltageDiv.VDIV_50mV;
                break;
            case 100:
                voltsDiv = VoltageDiv.VDIV_100mV;
                break;
            case 200:
                voltsDiv = VoltageDiv.VDIV_200mV;
                break;
            case 500:
                voltsDiv = VoltageDiv.VDIV_500mV;
                break;
            case 1000:
                voltsDiv = VoltageDiv.VDIV_1V;
                break;
            case 2000:
                voltsDiv = VoltageDiv.VDIV_2V;
                break;
            case 5000:
                voltsDiv = VoltageDiv.VDIV_5V;
                break;
            default:
                voltsDiv = VoltageDiv.VDIV_1V;
                break;
        }
        return voltsDiv;
    }

    /**
     * Sets the voltage div to the selected channel
     *
     * @param voltageDiv New VoltageDiv
     */
    private void setSelectedChannelVoltsDivTo(VoltageDiv voltageDiv) {
        IDSO1070 newSettings = new RealIDSO1070(this);
        List<CommandPacket> commands;
        // Compares by identity with this object's own channels; if selectedChannel is neither,
        // nothing is sent. The change is made on the new object, and this object's div follows
        // once the replies complete the volts-div sequence.
        if (selectedChannel == channel1) {
            newSettings.channel1.setVerticalDiv(voltageDiv);
            commands = CommandsGenerator.getCh1VoltageDivCommands(newSettings);
            commands.addAll(CommandsGenerator.getPullSamplesCommands(newSettings));
            connector.pushCommands(commands);
        } else if (selectedChannel == channel2) {
            newSettings.channel2.setVerticalDiv(voltageDiv);
            commands = CommandsGenerator.getCh2VoltageDivCommands(newSettings);
            commands.addAll(CommandsGenerator.getPullSamplesCommands(newSettings));
            connector.pushCommands(commands);
        }
    }

    private void parseCouplingResponse(ResponsePacket rp) {
        byte[] packet = rp.getBytes();
        // 0xEF/0x10 set CH1 to DC/AC, and 0xFE/0x01 set CH2 to DC/AC. 0xFF grounds the channel
        // named by byte 6, 1 for CH1 and 2 for CH2. Other values change nothing and skip the UI
        // notification. A grounded channel makes the receive methods store its vertical position
        // in place of data.
        switch (packet[5]) {
            case (byte) 0xEF:  //CH1    DC
                getChannel1().setInputCoupling(InputCoupling.DC);
                notifyUpdateUI();
                break;
            case 0x10:   //CH1    AC
                getChannel1().setInputCoupling(InputCoupling.AC);
                notifyUpdateUI();
                break;
            case 0x1:    //CH2    AC
                getChannel2().setInputCoupling(InputCoupling.AC);
                notifyUpdateUI();
                break;
            case (byte) 0xFE:    //CH2    DC
                getChannel2().setInputCoupling(InputCoupling.DC);
                notifyUpdateUI();
                break;
            case (byte) 0xFF: // 接地
                if (packet[6] == 1) {   //A通道接地
                    getChannel1().setInputCoupling(InputCoupling.GND);
                } else if (packet[6] == 2) {   // B通道接地
                    getChannel2().setInputCoupling(InputCoupling.GND);
                }
                notifyUpdateUI();
                break;
        }
        Log.d(TAG, "CH1电压挡位：" + channel1.getInputCoupling().toString());
        Log.d(TAG, "CH2电压挡位：" + channel2.getInputCoupling().toString());
    }

    /**
     * Updates the Position of the zero level of the channel
     *
     * @param response ResponsePacket
     */
    private void parseCh1ZeroLevelResponse(ResponsePacket response) {
        byte[] packet = response.getBytes();
        // A 12-bit value made of byte 5 plus the low nibble of byte 6, so 0x34, 0x12 give 0x234 =
        // 564. It is converted with the EEROM bottom and top PWM pair for the channel's current
        // volts div, so a reply read before a new volts div is applied uses the previous row.
        int pwmReceived = (packet[5] & 0xFF) + ((packet[6] & 0xF) << 8);
        int voltsDivIndex = channel1.getVerticalDiv().ordinal();
        int pwmBottom = channel1.getPwmArray()[voltsDivIndex][0];
        int pwmTop = channel1.getPwmArray()[voltsDivIndex][1];
        float verticalPositionFloat = Utility.Map(pwmReceived, pwmBottom, pwmTop, minSample, maxSample);
        int verticalPosition = Math.round(verticalPositionFloat);
        //Sets the new channel vertical position
        channel1.setVerticalPosition(verticalPosition);
    }

    /**
     * Updates the Position of the zero level of the channel
     *
     * @param response ResponsePacket
     */
    private void parseCh2ZeroLevelResponse(ResponsePacket response) {
        byte[] packet = response.getBytes();
        // Same decoding as CH1, using CH2's PWM row for its current volts div.
        int pwmReceived = (packet[5] & 0xFF) + ((packet[6] & 0xF) << 8);
        int voltsDivIndex = channel2.getVerticalDiv().ordinal();
        int pwmBottom = channel2.getPwmArray()[voltsDivIndex][0];
        int pwmTop = channel2.getPwmArray()[voltsDivIndex][1];
        float verticalPositionFloat = Utility.Map(pwmReceived, pwmBottom, pwmTop, minSample, maxSample);
        int verticalPosition = Math.round(verticalPositionFloat);
        //Sets the new channel vertical position
        channel2.setVerticalPosition(verticalPosition);
    }

    private void parseTriggerLevelResponse(ResponsePacket response) {
        byte[] packet = response.getBytes();
        // Same 12-bit decoding. The inner trigger PWM pair from EEROM page 0 is used whatever the
        // trigger source is.
        int pwmReceived = (packet[5] & 0xFF) + ((packet[6] & 0xF) << 8);
        int pwmBottom = getTrigger().getInnerTriggerPwm()[0];
        int pwmTop = getTrigger().getInnerTriggerPwm()[1];
        float triggerLevelFloat = Utility.Map(pwmReceived, pwmBottom, pwmTop, minSample, maxSample);
        int triggerLevel = Math.round(triggerLevelFloat);
        getTrigger().setTriggerLevel(triggerLevel);
    }

    /**
     * S0 is idle. Each other name lists the replies received so far in arrival order, where 125 is
     * the 1-2-5 reply, R1 the first relay (RL1 or RL3) and R2 the second (RL2 or RL4).
     */
    private enum ParseChVoltsDivStatus {S0, S125, SR1, SR2, S125R1, S125R2, SR1125, SR1R2, SR2R1, SR2125}
}

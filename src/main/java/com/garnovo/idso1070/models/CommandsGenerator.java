/*
 * Builds the byte packets that configure and drive the scope from one IDSO1070 settings object.
 * Public builders return lists grouped by concern: channels, voltage division, timebase, trigger,
 * coupling and sampling. Each group delegates to private single-packet builders that read the
 * settings and pack flag bits or multi-byte numbers into data bytes 2 and 3 of a CommandPacket.
 * getAllScopeCommands chains the groups into one full configuration that ends with the trigger
 * mode packet and the fixed data packet, while the smaller groups resend only what one setting
 * touches. The only state kept between calls is the static newTimeBase, overwritten whenever
 * frequency divider packets are built.
 */
package com.garnovo.idso1070.models;

import java.util.ArrayList;
import java.util.List;

public class CommandsGenerator {

    // last time base sent with the frequency divider commands
    static TimeBase newTimeBase = TimeBase.HDIV_1mS;

    /**
     * Puts the fixed version-read packet first, then one page-read packet for each of pages 0, 4
     * and 7 through 12, giving nine packets in that order.
     */
    public static List<CommandPacket> getReadEEROMCommands(IDSO1070 settings) {
        List<CommandPacket> commands = new ArrayList<>();

        commands.addAll(getReadFpgaVersionCommand());

        commands.add(getReadEeromPage(0));

        commands.add(getReadEeromPage(4));

        commands.add(getReadEeromPage(7));

        commands.add(getReadEeromPage(8));

        commands.add(getReadEeromPage(9));

        commands.add(getReadEeromPage(10));

        commands.add(getReadEeromPage(11));

        commands.add(getReadEeromPage(12));

        return commands;
    }

    /**
     * Returns the same packets as getAllScopeCommands, copied into a fresh list.
     */
    public static List<CommandPacket> getInitCommands(IDSO1070 settings) {
        List<CommandPacket> commands = new ArrayList<>();

        commands.addAll(getAllScopeCommands(settings));

        return commands;
    }

    /**
     * Because groups are simply concatenated, some packets appear more than once: each channel's
     * zero-level PWM packet comes once from getVoltageDivCommands and again below, the RAM count
     * packet comes from both the channel status and timebase groups, and the trigger mode packet
     * comes from both the trigger and pull-samples groups.
     */
    public static List<CommandPacket> getAllScopeCommands(IDSO1070 settings) {
        List<CommandPacket> commands = new ArrayList<>();

        commands.addAll(getChannelStatusCommandsOnly(settings));

        // For voltage div, this will include zero level commands
        commands.addAll(getVoltageDivCommands(settings));

        // Building this group also records the settings' time base in newTimeBase, through the
        // low-half divider builder.
        commands.addAll(getTimebaseCommands(settings));

        // includes trigger level, trigger source and slope, trigger mode
        commands.addAll(getTriggerCommands(settings));

        // zero level for channel 1
        commands.addAll(getCh1ZeroLevelCommands(settings));

        // zero level for channel 2
        commands.addAll(getCh2ZeroLevelCommands(settings));

        // For setting input coupling for channel 1
        commands.addAll(getCh1CouplingCommands(settings));

        // For setting input coupling for channel 2
        commands.addAll(getCh2CouplingCommands(settings));

        // uses the same trigger mode command as in getTriggerCommands()
        // So ensure it is at last index
        commands.addAll(getPullSamplesCommands(settings));

        return commands;
    }

    /**
     * Three packets: channel selection, RAM channel selection and RAM count. The RAM count depends
     * on the enabled channels, the time base, the trigger x position, the frame sample count and
     * the packets number.
     */
    private static List<CommandPacket> getChannelStatusCommandsOnly(IDSO1070 settings) {
        ArrayList<CommandPacket> commands = new ArrayList<>();

        commands.add(getChannelSelectionCommand(settings));

        commands.add(getRamChannelSelectionCommand(settings));

        // for RAMs count and packets number
        commands.add(getRamsCountCommand(settings));

        return commands;
    }

    /**
     * The timebase group is appended because bit 1 of the sample rate packet depends on whether
     * both channels are enabled. As a result the RAM count packet is sent twice, once from each
     * group.
     */
    public static List<CommandPacket> getChannelStatusCommands(IDSO1070 settings) {
        ArrayList<CommandPacket> commands = new ArrayList<>();

        // includes channel selection and RAMs count commands
        commands.addAll(getChannelStatusCommandsOnly(settings));

        // timebase commands, also resend RAMs count and packets number
        commands.addAll(getTimebaseCommands(settings));
        return commands;
    }

    /**
     * Five single-byte packets come first: the combined range-bits packet for both channels, then
     * relays 1 and 2 for channel 1 and relays 3 and 4 for channel 2. Each channel's zero-level PWM
     * packet follows, because its value also depends on the vertical division through the PWM
     * table row.
     */
    private static List<CommandPacket> getVoltageDivCommands(IDSO1070 settings) {
        List<CommandPacket> commands = new ArrayList<>();

        commands.add(getChannelVolts125Command(settings));

        commands.add(getRelay1Command(settings));

        commands.add(getRelay2Command(settings));

        commands.add(getRelay3Command(settings));

        commands.add(getRelay4Command(settings));

        // zero level for channel 1
        commands.addAll(getCh1ZeroLevelCommands(settings));

        // zero level for channel 2
        commands.addAll(getCh2ZeroLevelCommands(settings));

        return commands;
    }

    /**
     * The combined range packet always carries both channels' bits, so changing channel 1 also
     * resends channel 2's current range bits; only relays 1 and 2 and channel 1's PWM packet
     * follow it.
     */
    public static List<CommandPacket> getCh1VoltageDivCommands(IDSO1070 settings) {
        List<CommandPacket> commands = new ArrayList<>();

        commands.add(getChannelVolts125Command(settings));

        commands.add(getRelay1Command(settings));

        commands.add(getRelay2Command(settings));

        // zero level for channel 1
        commands.addAll(getCh1ZeroLevelCommands(settings));

        return commands;
    }

    /**
     * Mirrors the channel 1 variant, using relays 3 and 4 and channel 2's zero-level PWM packet
     * after the shared range packet.
     */
    public static List<CommandPacket> getCh2VoltageDivCommands(IDSO1070 settings) {
        List<CommandPacket> commands = new ArrayList<>();

        commands.add(getChannelVolts125Command(settings));

        commands.add(getRelay3Command(settings));

        commands.add(getRelay4Command(settings));


        // zero level for channel 2
        commands.addAll(getCh2ZeroLevelCommands(settings));

        return commands;
    }

    public static List<CommandPacket> getTimebaseCommands(IDSO1070 settings) {
        List<CommandPacket> commands = new ArrayList<>();

        commands.add(getSampleRateCommand(settings));

        // The low-half builder is the one that overwrites newTimeBase; the high-half builder
        // recomputes the same divider from the settings independently.
        commands.add(getFreqDivLowTwoBytesCommand(settings));

        commands.add(getFreqDivHighTwoBytesCommand(settings));

        // pre-trigger and post-trigger lengths
        commands.addAll(getXTriggerPosCommands(settings));

        commands.add(getRamsCountCommand(settings));

        return commands;
    }

    /**
     * Three PWM packets, each carrying at most 12 bits: channel 1 zero level, channel 2 zero
     * level, then trigger level.
     */
    public static List<CommandPacket> getLevelsCommands(IDSO1070 settings) {
        List<CommandPacket> commands = new ArrayList<>();

        commands.add(getCh1PwmCommand(settings));

        commands.add(getCh2PwmCommand(settings));

        commands.add(getTriggerPwmCommand(settings));

        return commands;
    }

    /**
     * Wraps the single channel 1 PWM packet in a list so groups can append it with addAll.
     */
    public static List<CommandPacket> getCh1ZeroLevelCommands(IDSO1070 settings) {
        List<CommandPacket> commands = new ArrayList<>();

        commands.add(getCh1PwmCommand(settings));

        return commands;
    }

    public static List<CommandPacket> getCh2ZeroLevelCommands(IDSO1070 settings) {
        List<CommandPacket> commands = new ArrayList<>();

        commands.add(getCh2PwmCommand(settings));

        return commands;
    }

    /**
     * The trigger mode packet here is the same one getPullSamplesCommands builds, so a full
     * configuration sends it twice.
     */
    static List<CommandPacket> getTriggerCommands(IDSO1070 settings) {
        List<CommandPacket> commands = new ArrayList<>();

        commands.add(getTriggerPwmCommand(settings));

        commands.add(getTriggerSourceAndSlopeCommand(settings));

        commands.add(getTriggerModeCommand(settings));
        return commands;
    }

    /**
     * A single fixed four-byte packet that no setting changes; getPullSamplesCommands appends the
     * same bytes after the trigger mode packet.
     */
    public static List<CommandPacket> getDataCommands(IDSO1070 settings) {
        List<CommandPacket> commands = new ArrayList<>();

        commands.add(new CommandPacket(new byte[]{(byte) 0xAA, 0x04, 0x00, 0x00}));

        return commands;
    }

    /**
     * Another fixed four-byte packet built from a literal array rather than from a Commands
     * constant.
     */
    public static List<CommandPacket> stopGetDataCommands(IDSO1070 settings) {
        List<CommandPacket> commands = new ArrayList<>();

        commands.add(new CommandPacket(new byte[]{0x55, 0x01, 0x00, 0x00}));

        return commands;
    }

    /**
     * Trigger mode comes first, so the mode bits from the current settings precede the fixed data
     * packet.
     */
    public static List<CommandPacket> getPullSamplesCommands(IDSO1070 settings) {
        List<CommandPacket> commandPackets = new ArrayList<>();

        commandPackets.add(getTriggerModeCommand(settings));

        commandPackets.add(new CommandPacket(new byte[]{(byte) 0xAA, 0x04, 0x00, 0x00}));

        return commandPackets;
    }

    /**
     * Uses bit 4 of byte 2 and bit 0 of byte 3 for channel 1. DC sends 0xef, and any coupling
     * other than GND or DC sends its complement 0x10. GND sends 0xff with 0x01 in byte 3. In the
     * non-GND cases byte 3 keeps whatever the CommandPacket(Commands.SET_RELAY) constructor put
     * there.
     */
    public static List<CommandPacket> getCh1CouplingCommands(IDSO1070 settings) {
        List<CommandPacket> commandPackets = new ArrayList<>();

        CommandPacket command = new CommandPacket(Commands.SET_RELAY);

        if (settings.getChannel1().getInputCoupling() == InputCoupling.GND) {
            command.setData(2, 0xff); // ^= 1111 1111
            command.setData(3, 0x01); // ^= 0000 0001
        } else if (settings.getChannel1().getInputCoupling() == InputCoupling.DC) {
            command.setData(2, 0xef); // ^= 1110 1111
        } else {
            command.setData(2, 0x10); // ^= 0001 0000
        }

        commandPackets.add(command);
        return commandPackets;
    }

    /**
     * Same scheme as channel 1, but with bit 0 of byte 2 and bit 1 of byte 3. DC sends 0xfe, the
     * fallback sends its complement 0x01, and GND sends 0xff with 0x02 in byte 3.
     */
    public static List<CommandPacket> getCh2CouplingCommands(IDSO1070 settings) {
        List<CommandPacket> commandPackets = new ArrayList<>();

        CommandPacket command = new CommandPacket(Commands.SET_RELAY);

        if (settings.getChannel2().getInputCoupling() == InputCoupling.GND) {
            command.setData(2, 0xff); // ^= 1111 1111
            command.setData(3, 0x02); // ^= 0000 0010
        } else if (settings.getChannel2().getInputCoupling() == InputCoupling.DC) {
            command.setData(2, 0xfe); // ^= 1111 1110
        } else {
            command.setData(2, 0x01); // ^= 0000 0001
        }

        commandPackets.add(command);

        return commandPackets;
    }

    // pre-trigger and post-trigger lengths for the x trigger position
    public static List<CommandPacket> getXTriggerPosCommands(IDSO1070 settings) {
        List<CommandPacket> commandPackets = new ArrayList<>();

        commandPackets.add(getPreTriggerCommand(settings));

        commandPackets.add(getPostTriggerCommand(settings));

        return commandPackets;
    }

    /**
     * Returns a list rather than a packet so getReadEEROMCommands can addAll it. The packet is a
     * fixed literal and takes no settings.
     */
    public static List<CommandPacket> getReadFpgaVersionCommand() {
        List<CommandPacket> commands = new ArrayList<>();
        commands.add(new CommandPacket(new byte[]{0x57, 0x04, 0x00, 0x00}));
        return commands;
    }

    /**
     * If getEnabledChannelsCount agrees with the two isEnabled flags, byte 2 works out as follows.
     * It is 0 for channel 1 alone at a fast time base and 1 for channel 2 alone at a fast base. It
     * is 2 for both channels, or for one channel at a slower base. It is 3 when no channel is
     * enabled. "Fast" means isSampleRate200Mor250M is true.
     */
    private static CommandPacket getChannelSelectionCommand(IDSO1070 settings) {
        CommandPacket command = new CommandPacket();

        command.setCommand(Commands.CHANNEL_SELECTION);

        if (settings.channel1.isEnabled() && !settings.channel2.isEnabled() && isSampleRate200Mor250M(settings)) {
            command.setData(2, 0); // ^= 0000 0000
        } else if (settings.channel2.isEnabled() && !settings.channel1.isEnabled() && isSampleRate200Mor250M(settings)) {
            command.setData(2, 1); // ^= 0000 0001
        } else if (settings.getEnabledChannelsCount() != 2
                && (isSampleRate200Mor250M(settings) || settings.getEnabledChannelsCount() != 1)) {
            command.setData(2, 3); // ^= 0000 0011
        } else {
            command.setData(2, 2); // ^= 0000 0010
        }

        return command;
    }

    /**
     * Depends only on the two enabled flags, not on the time base. Channel 1 alone gives 8,
     * channel 2 alone gives 9, both give 0 and neither gives 1.
     */
    private static CommandPacket getRamChannelSelectionCommand(IDSO1070 settings) {
        CommandPacket command = new CommandPacket();

        command.setCommand(Commands.RAM_CHANNEL_SELECTION);

        if (settings.channel1.isEnabled() && !settings.channel2.isEnabled()) {
            command.setData(2, 8); // ^= 00001000
        } else if (!settings.channel1.isEnabled() && settings.channel2.isEnabled()) {
            command.setData(2, 9); // ^= 00001001
        } else if (settings.channel1.isEnabled() && settings.channel2.isEnabled()) {
            command.setData(2, 0); // ^= 00000000
        } else {
            command.setData(2, 1); // ^= 00000001
        }

        return command;
    }

    /**
     * Packs a 12-bit offset and a 4-bit packet count into bytes 2 and 3. The offset is the full
     * frame sample count for two channels, half of it for one channel at a slower base, and a
     * trigger-position-weighted value for one channel at a fast base.
     */
    private static CommandPacket getRamsCountCommand(IDSO1070 settings) {
        CommandPacket commandPacket = new CommandPacket();

        commandPacket.setCommand(Commands.READ_RAM_COUNT);

        // The offset stays 0 when the enabled-channel count is neither 1 nor 2.
        int offset = 0;
        if (settings.getEnabledChannelsCount() == 2) {
            offset = settings.getSamplesNumberOfOneFrame();
        } else if (settings.getEnabledChannelsCount() == 1) {
            if (!isSampleRate200Mor250M(settings)) {
                offset = settings.getSamplesNumberOfOneFrame() / 2;
            } else {
                // This equals samples × (1 − x/2), truncated toward zero by the int cast. For
                // example, 1000 samples at x = 0.5 give 250 + 500 = 750.
                offset = (int) (settings.getSamplesNumberOfOneFrame() * settings.trigger.getXPosition() / 2.0
                        + settings.getSamplesNumberOfOneFrame() * (1.0 - settings.trigger.getXPosition()));
            }
        }

        // low byte of the offset
        commandPacket.setData(2, offset & 0xFF);

        // packets number - 1 in the high nibble, offset bits 8..11 in the low nibble
        byte packedByte = (byte) (((settings.getPacketsNumber() - 1) << 4) + ((offset >> 8) & 0x0000000F));
        // With offset 750 (0x2EE) byte 2 is 0xEE, and with 2 packets byte 3 is (1 << 4) + 2 =
        // 0x12. Only offsets up to 0xFFF and packet counts 1 through 16 fit their fields; higher
        // bits are lost in the masks and the byte cast. A packet count of 0 yields a high nibble
        // of 0xF, the same as 16.
        commandPacket.setData(3, packedByte);

        return commandPacket;
    }

    /**
     * Packs a two-bit range code per channel into byte 2, channel 1 in bits 0–1 and channel 2 in
     * bits 2–3. The code is 00 for 10mV, 100mV and 1V, 01 for 20mV, 200mV and 2V, and 10 for 50mV,
     * 500mV and 5V. Any other division leaves that channel at 00. For example, channel 1 at 2V and
     * channel 2 at 50mV give 0b1001 = 9. Since value starts at 0, the unset calls only make the
     * cleared bits explicit.
     */
    private static CommandPacket getChannelVolts125Command(IDSO1070 settings) {
        CommandPacket command = new CommandPacket();

        command.setCommand(Commands.CHANNEL_VOLTS_DIV_125);

        byte value = 0;

        switch (settings.channel1.getVerticalDiv()) {
            case VDIV_10mV:
            case VDIV_100mV:
            case VDIV_1V:
                value = Utility.unsetByteBit(value, 0);
                value = Utility.unsetByteBit(value, 1);
                break;
            case VDIV_20mV:
            case VDIV_200mV:
            case VDIV_2V:
                value = Utility.setByteBit(value, 0);
                value = Utility.unsetByteBit(value, 1);
                break;
            case VDIV_50mV:
            case VDIV_500mV:
            case VDIV_5V:
                value = Utility.unsetByteBit(value, 0);
                value = Utility.setByteBit(value, 1);
                break;
            default:
                break;
        }

        switch (settings.getChannel2().getVerticalDiv()) {
            case VDIV_10mV:
            case VDIV_100mV:
            case VDIV_1V:
                value = Utility.unsetByteBit(value, 2);
                value = Utility.unsetByteBit(value, 3);
                break;
            case VDIV_20mV:
            case VDIV_200mV:
            case VDIV_2V:
                value = Utility.setByteBit(value, 2);
                value = Utility.unsetByteBit(value, 3);
                break;
            case VDIV_50mV:
            case VDIV_500mV:
            case VDIV_5V:
                value = Utility.unsetByteBit(value, 2);
                value = Utility.setByteBit(value, 3);
                break;
            default:
                break;
        }

        // bit 4 and bit 5 are always cleared
        value = Utility.unsetByteBit(value, 4);
        value = Utility.unsetByteBit(value, 5);

        command.setData(2, value);

        return command;
    }

    /**
     * Relay 1 follows channel 1's range: 0x7f for divisions of 500mV and below, and its complement
     * 0x80 for 1V, 2V and 5V. A division in neither list sends 0.
     */
    private static CommandPacket getRelay1Command(IDSO1070 settings) {
        CommandPacket command = new CommandPacket();

        command.setCommand(Commands.SET_RELAY);

        byte value = 0;

        switch (settings.channel1.getVerticalDiv()) {
            case VDIV_10mV:
            case VDIV_100mV:
            case VDIV_20mV:
            case VDIV_200mV:
            case VDIV_50mV:
            case VDIV_500mV:
                value = 0x7f; // ^= 01111111
                break;
            case VDIV_1V:
            case VDIV_2V:
            case VDIV_5V:
                value = (byte) 0x80; // ^= 1000 0000
                break;
            default:
                break;
        }

        // Setting value
        command.setData(2, value);

        return command;
    }


    /**
     * Relay 2 sends 0xfd only for the three smallest channel 1 divisions, 10mV to 50mV. Every
     * other listed division, from 100mV up, sends the complement 0x02, so the three later case
     * groups are equivalent.
     */
    private static CommandPacket getRelay2Command(IDSO1070 settings) {
        CommandPacket command = new CommandPacket();

        command.setCommand(Commands.SET_RELAY);

        byte value = 0;

        switch (settings.channel1.getVerticalDiv()) {
            case VDIV_10mV:
            case VDIV_20mV:
            case VDIV_50mV:
                value = (byte) 0xfd; // ^= 11111101
                break;
            case VDIV_100mV:
            case VDIV_1V:
                value = 0x02; // ^= 00000010
                break;
            case VDIV_200mV:
            case VDIV_2V:
                value = 0x02; // ^= 00000010
                break;
            case VDIV_500mV:
            case VDIV_5V:
                value = 0x02; // ^= 00000010
                break;
            default:
                break;
        }

        // Setting value
        command.setData(2, value);

        return command;
    }

    /**
     * Relay 3 is the channel 2 counterpart of relay 1: 0xbf for 500mV and below, and its
     * complement 0x40 for 1V, 2V and 5V.
     */
    private static CommandPacket getRelay3Command(IDSO1070 settings) {
        CommandPacket command = new CommandPacket();

        command.setCommand(Commands.SET_RELAY);

        byte value = 0;

        switch (settings.channel2.getVerticalDiv()) {
            case VDIV_10mV:
            case VDIV_100mV:
            case VDIV_20mV:
            case VDIV_200mV:
            case VDIV_50mV:
            case VDIV_500mV:
                value = (byte) 0xbf; // ^= 10111111
                break;
            case VDIV_1V:
            case VDIV_2V:
            case VDIV_5V:
                value = 0x40; // ^= 01000000
                break;
            default:
                break;
        }

        // Setting value
        command.setData(2, value);

        return command;
    }

    /**
     * Relay 4 is the channel 2 counterpart of relay 2: 0xfb for 10mV to 50mV, and its complement
     * 0x04 for every listed division from 100mV up.
     */
    private static CommandPacket getRelay4Command(IDSO1070 settings) {
        CommandPacket command = new CommandPacket();

        command.setCommand(Commands.SET_RELAY);

        byte value = 0;

        switch (settings.channel2.getVerticalDiv()) {
            case VDIV_10mV:
            case VDIV_20mV:
            case VDIV_50mV:
                value = (byte) 0xfb; // ^= 11111011
                break;
            case VDIV_100mV:
            case VDIV_1V:
                value = 0x04; // ^= 00000100
                break;
            case VDIV_200mV:
            case VDIV_2V:
                value = 0x04; // ^= 00000100
                break;
            case VDIV_500mV:
            case VDIV_5V:
                value = 0x04; // ^= 00000100
                break;
            default:
                break;
        }

        // Setting value
        command.setData(2, value);

        return command;
    }

    /**
     * Bit 0 is set only for the bases from 5nS to 200nS. Bit 1 is set only when the two channels
     * are not both enabled and the base lies between 5nS and 1uS. The remaining bits stay 0.
     */
    private static CommandPacket getSampleRateCommand(IDSO1070 scope) {

        CommandPacket commandPacket = new CommandPacket();
        commandPacket.setCommand(Commands.SAMPLE_RATE);
        byte value = 0;

        // bit 0 depends on the time base
        switch (scope.timeBase) {
            case HDIV_5nS:
            case HDIV_10nS:
            case HDIV_20nS:
            case HDIV_50nS:
            case HDIV_100nS:
            case HDIV_200nS:
                value = Utility.setByteBit(value, 0);

                break;
            case HDIV_500nS:
            case HDIV_1uS:
            case HDIV_2uS:
            case HDIV_5uS:
            case HDIV_10uS:
            case HDIV_20uS:
            case HDIV_50uS:
            case HDIV_100uS:
            case HDIV_200uS:
            case HDIV_500uS:
            case HDIV_1mS:
            case HDIV_2mS:
            case HDIV_5mS:
            case HDIV_10mS:
            case HDIV_20mS:
            case HDIV_50mS:
            case HDIV_100mS:
            case HDIV_200mS:
            case HDIV_500mS:
            case HDIV_1S:
            case HDIV_2S:
            case HDIV_5S:

            case HDIV_10S:
            case HDIV_20S:
            case HDIV_50S:
            case HDIV_100S:
            case HDIV_200S:
            case HDIV_500S:
                // Value starts at 0, so these unset calls leave it unchanged; the same holds for
                // the bit 1 unsets below.
                value = Utility.unsetByteBit(value, 0);
                break;
            default:
                break;
        }

        // Both channels enabled: bit 1 cleared
        if (scope.channel1.isEnabled() && scope.channel2.isEnabled()) {
            value = Utility.unsetByteBit(value, 1);

        } else { // otherwise bit 1 is set only for the fastest time bases
            // This inner switch has no default, so a time base outside both lists leaves bit 1 at
            // its initial 0.
            switch (scope.timeBase) {
                case HDIV_5nS:
                case HDIV_10nS:
                case HDIV_20nS:
                case HDIV_50nS:
                case HDIV_100nS:
                case HDIV_200nS:
                case HDIV_500nS:
                case HDIV_1uS:
                    value = Utility.setByteBit(value, 1);
                    break;

                case HDIV_2uS:
                case HDIV_5uS:
                case HDIV_10uS:
                case HDIV_20uS:
                case HDIV_50uS:
                case HDIV_100uS:
                case HDIV_200uS:
                case HDIV_500uS:
                case HDIV_1mS:
                case HDIV_2mS:
                case HDIV_5mS:
                case HDIV_10mS:
                case HDIV_20mS:
                case HDIV_50mS:
                case HDIV_100mS:
                case HDIV_200mS:
                case HDIV_500mS:
                case HDIV_1S:
                case HDIV_2S:
                case HDIV_5S:

                case HDIV_10S:
                case HDIV_20S:
                case HDIV_50S:
                case HDIV_100S:
                case HDIV_200S:
                case HDIV_500S:
                    value = Utility.unsetByteBit(value, 1);
            }
        }

        // Examples: channel 1 alone at 100nS gives 3. Channel 1 alone at 500nS gives 2. Both
        // channels at 100nS give 1. Any base from 2uS up gives 0.
        commandPacket.setData(2, (value));

        return commandPacket;
    }

    /**
     * Sends bits 0–15 of the divider, bits 0–7 in byte 2 and bits 8–15 in byte 3. For HDIV_100mS,
     * 49999 = 0xC34F gives 0x4F and 0xC3.
     */
    private static CommandPacket getFreqDivLowTwoBytesCommand(IDSO1070 scope) {

        // newTimeBase is a static field shared by every caller, not tied to one settings object.
        // It holds the time base from the most recent call, starting at HDIV_1mS before any call.
        newTimeBase = scope.timeBase;

        CommandPacket commandPacket = new CommandPacket();

        commandPacket.setCommand(Commands.FREQ_DIV_LOW);

        long freqDiv = getFreqDiv(scope.timeBase);

        // Masking with 0xFFFF and then 0xFF leaves just the lowest byte of the divider.
        int freqDivLow2Bytes = (int) ((freqDiv & 0xFFFFL) & 0xFFL); // Only the lowest byte

        commandPacket.setData(2, freqDivLow2Bytes & 0xFF);
        commandPacket.setData(3, (int) ((freqDiv & 0xFFFFL) >> 8) & 0xFF);
        return commandPacket;
    }

    /**
     * Sends bits 16–31, which the ~0xFFFF mask and the shift isolate, low byte first. For
     * HDIV_200mS, 99999 = 0x1869F gives 0x01 and 0x00 here, while the low-half packet carries 0x9F
     * and 0x86. Time bases up to HDIV_100mS give two zero bytes.
     */
    private static CommandPacket getFreqDivHighTwoBytesCommand(IDSO1070 scope) {
        CommandPacket commandPacket = new CommandPacket();

        commandPacket.setCommand(Commands.FREQ_DIV_HIGH);

        long freqDiv = getFreqDiv(scope.timeBase);

        int freqDivHigh2Bytes = (int) ((freqDiv & ~0xFFFFL) >> 16);

        commandPacket.setData(2, freqDivHigh2Bytes & 0xFF);
        commandPacket.setData(3, (freqDivHigh2Bytes >> 8) & 0xFF);

        return commandPacket;
    }

    /**
     * Passes the trigger level, the sample range IDSO1070.minSample to maxSample, and the pair
     * from getInnerTriggerPwm to Utility.Map. The result is truncated to int and sent as a 12-bit
     * value.
     */
    private static CommandPacket getTriggerPwmCommand(IDSO1070 settings) {
        CommandPacket commandPacket = new CommandPacket(Commands.TRIGGER_PWM);

        // minimum pwm
        int vMinValue = settings.trigger.getInnerTriggerPwm()[0];

        // maximum pwm
        int vMaxValue = settings.trigger.getInnerTriggerPwm()[1];

        // calc pwm value
        int levelPwm = (int) Utility.Map(
                settings.trigger.getTriggerLevel(),
                IDSO1070.minSample,
                IDSO1070.maxSample,
                vMinValue,
                vMaxValue);

        // set data
        commandPacket.setData(2, levelPwm & 0xFF);
        // Bits above 11 are masked away, so a mapped value of 0x1ABC would go out as 0xBC and
        // 0x0A.
        commandPacket.setData(3, (levelPwm >> 8) & 0x0F);
        return commandPacket;
    }

    /**
     * Bits 0–1 pick the source: CH1 gives 01, CH2 00, EXT 10 and anything else 11. Bit 4 is set in
     * ANALOG scope mode, the opposite polarity to bit 4 of the trigger mode packet, and bit 7 is
     * set for a rising edge. Bits 2, 3, 5 and 6 stay 0, and byte 3 is 0. For example, CH1, analog
     * and rising edge give 0x01 + 0x10 + 0x80 = 0x91.
     */
    public static CommandPacket getTriggerSourceAndSlopeCommand(IDSO1070 settings) {
        CommandPacket commandPacket = new CommandPacket(Commands.TRIGGER_SOURCE);

        byte value = 0;


        // Select channel trigger source
        if (settings.getTrigger().getTriggerChannel() == Trigger.TriggerChannel.CH1) {
            // CH1 trigger source
            value = Utility.setByteBit(value, 0);
            value = Utility.unsetByteBit(value, 1);
        } else if (settings.getTrigger().getTriggerChannel() == Trigger.TriggerChannel.CH2) {
            // CH2 trigger source
            value = Utility.unsetByteBit(value, 0);
            value = Utility.unsetByteBit(value, 1);
        } else if (settings.getTrigger().getTriggerChannel() == Trigger.TriggerChannel.EXT) {
            // EXT trigger source
            value = Utility.unsetByteBit(value, 0);
            value = Utility.setByteBit(value, 1);
        } else {
            // any other trigger source
            value = Utility.setByteBit(value, 0);
            value = Utility.setByteBit(value, 1);
        }

        // set third and fourth bits to zeros
        value = Utility.unsetByteBit(value, 2);
        value = Utility.unsetByteBit(value, 3);

        // Analog or digital
        if (settings.getScopeMode() == IDSO1070.ScopeMode.ANALOG) {
            // Bit 4 set to 1
            value = Utility.setByteBit(value, 4);
        } else {
            // Bit 4 set to 0
            value = Utility.unsetByteBit(value, 4);
        }

        // set bit 5 to zero
        value = Utility.unsetByteBit(value, 5);

        // Select trigger slope
        if (settings.getTrigger().getTriggerSlope() == Trigger.TriggerSlope.RISING_EDGE) {
            // Bit 7 set to 1
            value = Utility.setByteBit(value, 7);
        } else {
            // Bit 7 set to 0
            value = Utility.unsetByteBit(value, 7);
        }

        // Trigger source byte
        commandPacket.setData(2, value);

        commandPacket.setData(3, 0x00);

        return commandPacket;
    }

    /**
     * Bit 0 marks ROLL capture, bit 1 AUTO trigger, bit 2 SINGLE trigger, bit 3 any capture mode
     * other than NORMAL and bit 4 DIGITAL scope mode; bits 5–7 and byte 3 stay 0. ROLL therefore
     * sets both bit 0 and bit 3, and a trigger mode that is neither AUTO nor SINGLE clears bits 1
     * and 2. NORMAL capture with AUTO in analog mode gives 0x02; ROLL with SINGLE gives 0x0D.
     */
    public static CommandPacket getTriggerModeCommand(IDSO1070 settings) {
        CommandPacket commandPacket = new CommandPacket(Commands.TRIGGER_MODE);

        byte tempByte = 0;

        // Select ROLL_MODE_REG OR NORMAL_MODE_REG Capture mode
        if (settings.getCaptureMode() == IDSO1070.CaptureMode.ROLL) {
            tempByte = Utility.setByteBit(tempByte, 0);
        } else {
            tempByte = Utility.unsetByteBit(tempByte, 0);
        }

        // Auto trigger mode
        if (settings.getTrigger().getTriggerMode() == Trigger.TriggerMode.AUTO) {
            tempByte = Utility.setByteBit(tempByte, 1);
        } else {
            tempByte = Utility.unsetByteBit(tempByte, 1);
        }

        // Single trigger mode
        if (settings.getTrigger().getTriggerMode() == Trigger.TriggerMode.SINGLE) {
            tempByte = Utility.setByteBit(tempByte, 2);
        } else {
            tempByte = Utility.unsetByteBit(tempByte, 2);
        }

        // Normal or scan capture
        if (settings.getCaptureMode() == IDSO1070.CaptureMode.NORMAL) {
            tempByte = Utility.unsetByteBit(tempByte, 3); // normal capture
        } else {
            tempByte = Utility.setByteBit(tempByte, 3); // Scan capture
        }

        // Analog/digital mode selection
        if (settings.getScopeMode() == IDSO1070.ScopeMode.DIGITAL) {
            tempByte = Utility.setByteBit(tempByte, 4); // Digital Mode
        } else {
            tempByte = Utility.unsetByteBit(tempByte, 4); // Analog Mode
        }

        // bit 5 is always zero
        tempByte = Utility.unsetByteBit(tempByte, 5);

        commandPacket.setData(2, tempByte);

        commandPacket.setData(3, 0);

        return commandPacket;
    }

    /**
     * The vertical division's ordinal selects the row of getPwmArray, so the table rows must stay
     * in the same order as that enum's constants; reordering the constants changes which min/max
     * pair is used. The vertical position, the sample range and that pair go to Utility.Map, and
     * the truncated result is sent as 12 bits.
     */
    private static CommandPacket getCh1PwmCommand(IDSO1070 settings) {
        CommandPacket commandPacket = new CommandPacket(Commands.CH1_PWM);

        int index = settings.channel1.getVerticalDiv().ordinal();

        // minimum ch1 pwm
        int vMinValue = settings.channel1.getPwmArray()[index][0];

        // maximum pwm
        int vMaxValue = settings.channel1.getPwmArray()[index][1];

        // calc pwm value
        int zeroLevelPwm = (int) Utility.Map(
                settings.channel1.getVerticalPosition(),
                IDSO1070.minSample,
                IDSO1070.maxSample,
                vMinValue,
                vMaxValue);

        // low byte of the pwm value
        commandPacket.setData(2, zeroLevelPwm & 0xFF);

        // 0x0F for bits [3,2,1,0] = [1,1,1,1]; high bits of the pwm value
        commandPacket.setData(3, (zeroLevelPwm >> 8) & 0x0F);

        return commandPacket;
    }

    /**
     * Same calculation as channel 1, using channel 2's own PWM table and the CH2_PWM command; the
     * ordinal-to-row rule applies here too.
     */
    private static CommandPacket getCh2PwmCommand(IDSO1070 settings) {
        CommandPacket commandPacket = new CommandPacket(Commands.CH2_PWM);

        int index = settings.channel2.getVerticalDiv().ordinal();

        // minimum ch2 pwm
        int vMinValue = settings.channel2.getPwmArray()[index][0];

        // maximum pwm
        int vMaxValue = settings.channel2.getPwmArray()[index][1];

        // calc pwm value
        int zeroLevelPwm = (int) Utility.Map(
                settings.channel2.getVerticalPosition(),
                IDSO1070.minSample,
                IDSO1070.maxSample,
                vMinValue,
                vMaxValue);

        // low byte of the pwm value
        commandPacket.setData(2, zeroLevelPwm & 0xFF);

        // 0x0F for bits [3,2,1,0] = [1,1,1,1]; high bits of the pwm value
        commandPacket.setData(3, (zeroLevelPwm >> 8) & 0x0F);

        return commandPacket;
    }

    /**
     * The page number is cast to a byte in the third position, so only its low eight bits reach
     * the packet. Each page read also carries a timeout of 2000L set through setTimeouts.
     */
    private static CommandPacket getReadEeromPage(int pageNum) {
        CommandPacket commandPacket = new CommandPacket(new byte[]{(byte) 0xee, (byte) 0xaa, (byte) pageNum, 0});
        commandPacket.setTimeouts(2000L);
        return commandPacket;
    }

    /**
     * The pre-trigger length is the frame sample count times the trigger x position, truncated,
     * plus 5, sent low byte first. For example, 1000 samples at x = 0.25 give 255, bytes 0xFF and
     * 0x00.
     */
    private static CommandPacket getPreTriggerCommand(IDSO1070 settings) {
        CommandPacket commandPacket = new CommandPacket(Commands.PRE_TRIGGER_LENGTH);

        // Get pre-trigger value
        int preNum = (int) (settings.getSamplesNumberOfOneFrame() * settings.getTrigger().getXPosition());

        preNum += 5;

        commandPacket.setData(2, preNum & 0xFF);
        commandPacket.setData(3, (preNum >> 8) & 0xFF);

        return commandPacket;
    }

    /**
     * The post-trigger length is the remaining fraction of the frame without the +5. With 1000
     * samples at x = 0.25 it is 750, bytes 0xEE and 0x02, so the two lengths together come to
     * about the frame size plus 5. Values above 0xFFFF lose their high bits.
     */
    private static CommandPacket getPostTriggerCommand(IDSO1070 settings) {
        CommandPacket commandPacket = new CommandPacket(Commands.POST_TRIGGER_LENGTH);

        // Get post-trigger value
        int postNum = (int) (settings.getSamplesNumberOfOneFrame() * (1.0 - settings.getTrigger().getXPosition()));

        commandPacket.setData(2, postNum & 0xFF);
        commandPacket.setData(3, (postNum >> 8) & 0xFF);

        return commandPacket;
    }

    /**
     * The comparison uses TimeBase.getValue, not the enum's declaration order. The result is true
     * for every base whose value is no larger than that of HDIV_1uS.
     */
    private static boolean isSampleRate200Mor250M(IDSO1070 settings) {
        return settings.getTimeBase().getValue() <= TimeBase.HDIV_1uS.getValue();
    }

    /**
     * Returns 0 for every base up to HDIV_2uS and 1 for HDIV_5uS. From HDIV_10uS upward each value
     * is one less than a round number (5, 10, 25, 50 and so on), up to 249999999, which still fits
     * in the 32 bits the two divider packets carry. A time base not in the switch also returns 0.
     */
    private static long getFreqDiv(TimeBase timeBase) {
        long freqDiv = 0;

        switch (timeBase) {
            case HDIV_5nS:
            case HDIV_10nS:
            case HDIV_20nS:
            case HDIV_50nS:
            case HDIV_100nS:
            case HDIV_200nS:
            case HDIV_500nS:
            case HDIV_1uS:
            case HDIV_2uS:
                freqDiv = 0;
                break;

            case HDIV_5uS:
                freqDiv = 1;
                break;

            case HDIV_10uS:
                freqDiv = 4;
                break;

            case HDIV_20uS:
                freqDiv = 9;
                break;

            case HDIV_50uS:
                freqDiv = 24;
                break;

            case HDIV_100uS:
                freqDiv = 49;
                break;

            case HDIV_200uS:
                freqDiv = 99;
                break;

            case HDIV_500uS:
                freqDiv = 249; // 0xF9
                break;

            case HDIV_1mS:
                freqDiv = 499; // 0x1F3
                break;

            case HDIV_2mS:
                freqDiv = 999; // 03E7
                break;

            case HDIV_5mS:
                freqDiv = 2499; // 0x09C3
                break;

            case HDIV_10mS:
                freqDiv = 4999; // 0x1387
                break;

            case HDIV_20mS:
                freqDiv = 9999; // 0x270F
                break;

            case HDIV_50mS:
                freqDiv = 24999; // 0x61A7
                break;

            case HDIV_100mS:
                freqDiv = 49999; // 0xC34F
                break;

            case HDIV_200mS:
                freqDiv = 99999; // 00000001 10000110 10011111
                break;

            case HDIV_500mS:
                freqDiv = 249999; // 00000011 11010000 10001111
                break;

            case HDIV_1S:
                freqDiv = 499999;
                break;

            case HDIV_2S:
                freqDiv = 999999;
                break;

            case HDIV_5S:
                freqDiv = 2499999;
                break;

            case HDIV_10S:
                freqDiv = 4999999; // 01001100 01001011 00111111
                break;

            case HDIV_20S:
                freqDiv = 9999999;
                break;

            case HDIV_50S:
                freqDiv = 24999999;
                break;

            case HDIV_100S:
                freqDiv = 49999999;
                break;

            case HDIV_200S:
                freqDiv = 99999999;
                break;

            case HDIV_500S:
                freqDiv = 249999999;
                break;
            default:
                break;
        }

        return freqDiv;
    }


    /**
     * Reverses getFreqDiv for int divider values. Because getFreqDiv gives 0 for every base up to
     * HDIV_2uS, a 0 always comes back as HDIV_2uS, so the faster bases cannot be recovered from
     * the divider alone. Any value not in the table falls back to HDIV_1mS.
     */
    public static TimeBase getTimebaseFromFreqDiv(int div) {
        TimeBase timeBase;

        switch (div) {
            case 0:
                timeBase = TimeBase.HDIV_2uS;
                break;

            case 1:
                timeBase = TimeBase.HDIV_5uS;
                break;

            case 4:
                timeBase = TimeBase.HDIV_10uS;
                break;

            case 9:
                timeBase = TimeBase.HDIV_20uS;
                break;

            case 24:
                timeBase = TimeBase.HDIV_50uS;
                break;

            case 49:
                timeBase = TimeBase.HDIV_100uS;
                break;

            case 99:
                timeBase = TimeBase.HDIV_200uS;
                break;

            case 249:
                timeBase = TimeBase.HDIV_500uS;
                break;

            case 499:
                timeBase = TimeBase.HDIV_1mS;
                break;

            case 999: // 03E7
                timeBase = TimeBase.HDIV_2mS;
                break;

            case 2499:
                timeBase = TimeBase.HDIV_5mS;
                break;

            case 4999:
                timeBase = TimeBase.HDIV_10mS;
                break;

            case 9999:
                timeBase = TimeBase.HDIV_20mS;
                break;

            case 24999:
                timeBase = TimeBase.HDIV_50mS;
                break;

            case 49999:
                timeBase = TimeBase.HDIV_100mS;
                break;

            case 99999:
                timeBase = TimeBase.HDIV_200mS;
                break;

            case 249999:
                timeBase = TimeBase.HDIV_500mS;
                break;

            case 499999:
                timeBase = TimeBase.HDIV_1S;
                break;

            case 999999:
                timeBase = TimeBase.HDIV_2S;
                break;

            case 2499999:
                timeBase = TimeBase.HDIV_5S;
                break;

            case 4999999:
                timeBase = TimeBase.HDIV_10S;
                break;

            case 9999999:
                timeBase = TimeBase.HDIV_20S;
                break;

            case 24999999:
                timeBase = TimeBase.HDIV_50S;
                break;

            case 49999999:
                timeBase = TimeBase.HDIV_100S;
                break;

            case 99999999:
                timeBase = TimeBase.HDIV_200S;
                break;

            case 249999999:
                timeBase = TimeBase.HDIV_500S;
                break;
            default:
                timeBase = TimeBase.HDIV_1mS;
                break;
        }

        return timeBase;
    }

}

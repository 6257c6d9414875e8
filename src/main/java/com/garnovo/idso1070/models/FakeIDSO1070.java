/*
 * An IDSO1070 whose device operations do nothing: each overridden setter, sendSettings and
 * sendCommands has an empty body, so code such as Autoset can call them without any commands being
 * sent.
 */
package com.garnovo.idso1070.models;

import java.util.List;

public class FakeIDSO1070 extends IDSO1070 {

    @Override
    public void setTimeBaseToNext() {

    }

    @Override
    public void setTimeBaseToPrevious() {

    }

    @Override
    public void setVoltageDivToPrevious() {

    }

    @Override
    public void setVoltageDivToNext() {

    }

    @Override
    public void setChannelsStatus(IDSO1070 settings) {

    }

    @Override
    public void setCh1Coupling(InputCoupling coupling) {

    }

    @Override
    public void setCh2Coupling(InputCoupling coupling) {

    }

    @Override
    public void setTriggerChannel(Trigger.TriggerChannel triggerChannel) {

    }

    @Override
    public void setTriggerSlope(Trigger.TriggerSlope triggerSlope) {

    }

    /**
     * Settings passed here are discarded, and this object's own state is not updated from them.
     */
    @Override
    public void sendSettings(IDSO1070 settings) {

    }

    @Override
    public void setTriggerMode(Trigger.TriggerMode triggerMode) {

    }

    @Override
    public void setTimeBase(IDSO1070 settings) {

    }

    @Override
    public void sendCommands(List<CommandPacket> commandPackets) {

    }


    @Override
    public void exitApp() {

    }
}

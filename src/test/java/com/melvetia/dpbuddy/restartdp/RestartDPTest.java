package com.melvetia.dpbuddy.restartdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import dpstandin.DeviceState;

import org.junit.Test;

public class RestartDPTest extends StandInTest {

    @Test
    public void quiescesAndShutsDown() {
        CliRun run = run("restartDP", "-mode", "reboot", "-quiesce", "true", "-timeout", "-1");
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(state().logMessages(DOMAIN).toString(), state().logMessages(DOMAIN).contains("notice|mgmt|Domain quiesced"));
        assertTrue(state().logMessages(DeviceState.DEFAULT).contains("notice|system|Shutdown (reboot)"));
    }
}

package com.melvetia.dpbuddy.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import dpstandin.DeviceState;

import org.junit.Test;

public class FirmwareTest extends StandInTest {

    /** The one test that waits: the command sleeps 20 s before it polls and prints the version. */
    @Test
    public void appliesImageAndPrintsNewVersion() {
        state().putFile(DeviceState.DEFAULT, "image:///idg10.6.1.0.scrypt4", new byte[] {1, 2, 3}, 0);
        CliRun run = run("firmware", "-dpFile", "idg10.6.1.0.scrypt4", "-timeout", "0");
        assertEquals(run.toString(), 0, run.exitCode);
        assertEquals("idg10.6.1.0", state().firmwareVersion());
        assertTrue(run.output, run.output.contains("Version: idg10.6.1.0"));
    }
}

/*
 * Sends a hand-written SOMA request file with a SaveConfig action through somaRequest and checks
 * both its effect on the device, the save entry in the domain's log, and, with -printResponse,
 * that the device's OK reply is printed.
 */
package com.melvetia.dpbuddy.anysoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import org.junit.Test;

public class AnySOMARequestTest extends StandInTest {

    @Test
    public void sendsTheRequestFileAndPrintsTheResponse() throws Exception {
        state().putObject(DOMAIN, "XMLManager", "x");
        String request = "<dp:request xmlns:dp='http://www.datapower.com/schemas/management'>"
            + "<dp:do-action><SaveConfig/></dp:do-action></dp:request>";
        CliRun run = run("somaRequest", "-file", writeFile("request.xml", request).getAbsolutePath(), "-printResponse");
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(state().logMessages(DOMAIN).contains("notice|mgmt|Domain configuration saved"));
        assertTrue(run.output, run.output.contains("<dp:result>OK</dp:result>"));
    }
}

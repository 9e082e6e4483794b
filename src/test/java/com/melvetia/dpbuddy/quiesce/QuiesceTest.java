package com.melvetia.dpbuddy.quiesce;

import static org.junit.Assert.assertEquals;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import org.junit.Test;

public class QuiesceTest extends StandInTest {

    private static void ok(String... args) {
        CliRun run = run(args);
        assertEquals(run.toString(), 0, run.exitCode);
    }

    @Test
    public void quiesceAndUnquiesceObjects() {
        // The handler goes in before the gateway that names it as its FrontProtocol.
        state().putObject(DOMAIN, "<HTTPSourceProtocolHandler name='fsh'><LocalPort>8080</LocalPort></HTTPSourceProtocolHandler>");
        state().putObject(DOMAIN, "<MultiProtocolGateway name='gw'><FrontProtocol class='HTTPSourceProtocolHandler'>fsh</FrontProtocol></MultiProtocolGateway>");
        ok("quiesce", "-objects", "MultiProtocolGateway:gw");
        assertEquals("down", state().opState(DOMAIN, "MultiProtocolGateway", "gw"));
        ok("unquiesce", "-objects", "MultiProtocolGateway:gw");
        assertEquals("up", state().opState(DOMAIN, "MultiProtocolGateway", "gw"));
    }

    @Test
    public void quiesceAndUnquiesceDomains() {
        // The only setup is an object in qd; the domain's state is then read from the Domain
        // object qd in the default domain.
        state().putObject("qd", "XMLManager", "x");
        // Each row is a quiesce and unquiesce name pair, long form first; the second row starts
        // from the up state that the first row leaves behind.
        for (String[] names : new String[][] {{"quiesceDomain", "unquiesceDomain"}, {"qDomain", "unqDomain"}}) {
            ok(names[0], "-domains", "qd");
            assertEquals("down", state().opState("default", "Domain", "qd"));
            ok(names[1], "-domains", "qd");
            assertEquals("up", state().opState("default", "Domain", "qd"));
        }
    }
}

/*
 * Checks that createDomain adds a Domain object to the default domain with the requested
 * checkpoint limit, and that -delete on an existing domain recreates it empty.
 */
package com.melvetia.dpbuddy.dpimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import org.junit.Test;

public class CreateDomainTest extends StandInTest {

    @Test
    public void createsAndRecreatesTheDomainFromTheTemplate() {
        // -maxCheckpoints 5 has to show up as MaxChkpoints 5 in the Domain object.
        CliRun run = run("createDomain", "-domain", "qa", "-maxCheckpoints", "5");
        assertEquals(run.toString(), 0, run.exitCode);
        String xml = state().objectXml("default", "Domain", "qa");
        assertTrue(xml, xml.contains("<MaxChkpoints>5</MaxChkpoints>"));

        state().putObject("qa", "XMLManager", "old-xm");
        run = run("createDomain", "-domain", "qa", "-delete");
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(state().domainNames().contains("qa"));
        // The XMLManager added to qa beforehand is gone: the domain still exists but lists no
        // objects.
        assertEquals("[]", state().objects("qa").toString());
    }
}

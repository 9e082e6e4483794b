/*
 * Tests of the cache-flush commands, counting the "... done" entries each flush adds to a domain's
 * log on the device. logged counts exact matches, so counts add up over several commands in the
 * same domain.
 */
package com.melvetia.dpbuddy.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class FlushCacheTest extends StandInTest {

    /** How many times the domain's log has this message. */
    private static int logged(String domain, String message) {
        // frequency counts equal elements, so two flushes of the same kind count 2.
        return Collections.frequency(state().logMessages(domain), "notice|mgmt|" + message);
    }

    private static void ok(String... args) {
        CliRun run = run(args);
        assertEquals(run.toString(), 0, run.exitCode);
    }

    @Test
    public void flushXMLManagerCaches() {
        state().putObject("xc", "XMLManager", "m1");
        state().putObject("xc", "XMLManager", "m2");
        state().putObject("xc", "XMLManager", "other");
        // "m.*" matches m1 and m2 but not "other".
        ok("flushDocumentCache", "-xmlManager", "m.*", "-domain", "xc");
        ok("flushStylesheetCache", "-domain", "xc");
        ok("flushXMLCache", "-xmlManager", "other", "-domain", "xc");
        // Three document flushes: two from the "m.*" run, one from flushXMLCache on "other". Four
        // stylesheet flushes: three from flushStylesheetCache without -xmlManager, which covers
        // all three managers, plus one from flushXMLCache.
        assertEquals(3, logged("xc", "FlushDocumentCache done"));
        assertEquals(4, logged("xc", "FlushStylesheetCache done"));
    }

    @Test
    public void flushMiscCaches() {
        state().putObject("mc", "XMLManager", "x");
        // A comma-and-space list; each type logs its own entry in the given order, and since
        // domain "mc" is new, the log holds these two entries alone.
        ok("flushMiscCache", "-cacheTypes", "DNS, RBM", "-domain", "mc");
        assertEquals(List.of("notice|mgmt|FlushDNSCache done", "notice|mgmt|FlushRBMCache done"), state().logMessages("mc"));
    }

    @Test
    public void flushMiscCacheNeedsCacheTypes() {
        CliRun run = run("flushMiscCache");
        assertEquals(12, run.exitCode);
        // Without -cacheTypes the run fails and the message names the missing option.
        assertTrue(run.output, run.output.contains("cacheTypes"));
    }

    @Test
    public void flushAAACacheInAnt() throws Exception {
        state().putObject(DOMAIN, "AAAPolicy", "aaa1");
        state().putObject(DOMAIN, "AAAPolicy", "aaa2");
        state().putObject(DOMAIN, "AAAPolicy", "other");
        runInAnt(FlushAAACacheAntTask.class.getName(), "<task policy='aaa.*'/>");
        // "aaa.*" matches aaa1 and aaa2 but not "other", giving two flushes.
        assertEquals(2, logged(DOMAIN, "FlushAAACache done"));
    }
}

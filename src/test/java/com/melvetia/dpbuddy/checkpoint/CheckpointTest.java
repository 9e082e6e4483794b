/*
 * Tests of checkpoint, rollback and delCheckpoint, each in a domain of its own so the checkpoint
 * lists do not mix. The rollback tests take a checkpoint, add an object, and expect the domain
 * back to its one original object.
 */
package com.melvetia.dpbuddy.checkpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import java.util.List;

import org.junit.Test;

public class CheckpointTest extends StandInTest {

    private static void ok(String... args) {
        CliRun run = run(args);
        assertEquals(run.toString(), 0, run.exitCode);
    }

    @Test
    public void checkpointWithTimestampRemovesTheOldest() {
        state().putObject("chk", "XMLManager", "x");
        ok("checkpoint", "-name", "first", "-domain", "chk");
        ok("checkpoint", "-name", "second", "-domain", "chk");
        // "first" is the oldest of three, so -removeOld 1 drops it, leaving "second" and the new
        // one: two. -timestamp turns "rel.1" into "rel_1_" plus eight digits, "_", six digits.
        ok("checkpoint", "-name", "rel.1", "-timestamp", "-removeOld", "1", "-domain", "chk");
        List<String> checkpoints = state().checkpoints("chk");
        assertEquals(2, checkpoints.size());
        assertEquals("second", checkpoints.get(0));
        assertTrue(checkpoints.get(1), checkpoints.get(1).matches("rel_1_\\d{8}_\\d{6}"));
    }

    @Test
    public void rollbackRestoresTheCheckpoint() {
        state().putObject("rb", "XMLManager", "x");
        ok("checkpoint", "-name", "base", "-domain", "rb");
        // An object added after the checkpoint, which the rollback must remove.
        state().putObject("rb", "XMLManager", "added");
        ok("rollback", "-name", "base", "-domain", "rb");
        assertEquals(List.of("XMLManager:x"), state().objects("rb"));
    }

    @Test
    public void rollbackWithoutANameRestoresTheNewestCheckpoint() {
        state().putObject("rbn", "XMLManager", "x");
        ok("checkpoint", "-name", "newest", "-domain", "rbn");
        state().putObject("rbn", "XMLManager", "added");
        // "older" is added last but dated one hour (3600_000 ms) back, so a rollback by newest
        // time must pick "newest", not the last added.
        state().putCheckpoint("rbn", "older", System.currentTimeMillis() - 3600_000);
        ok("rollback", "-domain", "rbn");
        assertEquals(List.of("XMLManager:x"), state().objects("rbn"));
    }

    @Test
    public void delCheckpointByNameAndPattern() {
        state().putObject("del", "XMLManager", "x");
        for (String name : new String[] {"keep", "old1", "old2"}) {
            ok("checkpoint", "-name", name, "-domain", "del");
        }
        // Deleting by name removes only "keep"; the pattern then removes both "old" checkpoints.
        ok("delCheckpoint", "-name", "keep", "-domain", "del");
        assertEquals(List.of("old1", "old2"), state().checkpoints("del"));
        ok("delCheckpoint", "-namePattern", "old.*", "-domain", "del");
        assertEquals(List.of(), state().checkpoints("del"));
    }

    @Test
    public void rollbackOnErrorRestoresTheLatestCheckpoint() {
        state().putObject("roe", "XMLManager", "x");
        ok("checkpoint", "-name", "good", "-domain", "roe");
        state().putObject("roe", "XMLManager", "added");
        // The action fails, and -rollbackOnError restores the latest checkpoint, so the added
        // object is gone even though the run exits with 12.
        CliRun run = run("action", "-name", "NoSuchAction", "-rollbackOnError", "-domain", "roe");
        assertEquals(12, run.exitCode);
        assertTrue(run.output, run.output.contains("Invalid action 'NoSuchAction'"));
        assertEquals(List.of("XMLManager:x"), state().objects("roe"));
    }

    @Test
    public void delCheckpointWithANameThePatternAlsoMatchesRemovesItOnce() {
        state().putObject("both", "XMLManager", "x");
        ok("checkpoint", "-name", "cpA", "-domain", "both");
        ok("checkpoint", "-name", "cpB", "-domain", "both");
        // cpA matches both the name and the pattern; the run must still pass, deleting it once,
        // and the pattern removes cpB.
        ok("delCheckpoint", "-name", "cpA", "-namePattern", "cp.*", "-domain", "both");
        assertEquals(List.of(), state().checkpoints("both"));
    }
}

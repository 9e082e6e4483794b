/*
 * Runs PasswordMapAliasAntTask by class name through runInAnt with a name and a passwd, then
 * checks that a PasswordAlias of that name holding that password exists in DOMAIN.
 */
package com.melvetia.dpbuddy.encryption;

import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;

import org.junit.Test;

public class PasswordMapAliasAntTaskTest extends StandInTest {

    @Test
    public void createsThePasswordAliasInAnt() throws Exception {
        runInAnt("com.melvetia.dpbuddy.encryption.PasswordMapAliasAntTask", "<task name='map-pwd' passwd='map-s3cret'/>");
        assertTrue(state().objectXml(DOMAIN, "PasswordAlias", "map-pwd").contains("<Password>map-s3cret</Password>"));
    }
}

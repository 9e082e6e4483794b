package com.melvetia.dpbuddy.encryption;

import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

public class PasswordMapAliasAntTaskTest extends StandInTest {

    @Test
    public void createsThePasswordAliasInAnt() throws Exception {
        Project project = new Project();
        project.init();
        ProjectHelper.configureProject(project, writeFile("build.xml", "<project default='run'>"
            + "<property file='" + configFile.getAbsolutePath() + "'/>"
            + "<taskdef name='passwordMapAlias' classname='com.melvetia.dpbuddy.encryption.PasswordMapAliasAntTask'/>"
            + "<target name='run'><passwordMapAlias name='map-pwd' passwd='map-s3cret'/></target></project>"));
        project.addReference("com.melvetia.dpbuddy.license", "validated by the test");
        project.executeTarget("run");
        assertTrue(state().objectXml(DOMAIN, "PasswordAlias", "map-pwd").contains("<Password>map-s3cret</Password>"));
    }
}

package com.melvetia.dpbuddy.cert;

import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.secshared.cert.TestCerts;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.regex.Pattern;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

public class CertReportAntTaskTest extends StandInTest {

    @Test
    public void reportsTheDeviceCertificatesInAnt() throws Exception {
        KeyPair keys = TestCerts.keyPair();
        state().putFile(DOMAIN, "cert:///ant.pem", TestCerts.pem(TestCerts.cert("ant.dev.test", keys, null, null, -1, 10, false, null))
            .getBytes(StandardCharsets.US_ASCII), 0);
        state().putObject(DOMAIN, "<CryptoCertificate name=\"ant-cert\"><Filename>cert:///ant.pem</Filename></CryptoCertificate>");
        Project project = new Project();
        project.init();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(new PrintStream(out, true, StandardCharsets.UTF_8));
        logger.setMessageOutputLevel(Project.MSG_INFO);
        project.addBuildListener(logger);
        ProjectHelper.configureProject(project, writeFile("build.xml", "<project default='run'>"
            + "<property file='" + configFile.getAbsolutePath() + "'/>"
            + "<taskdef name='certReport' classname='com.melvetia.dpbuddy.cert.CertReportAntTask'/>"
            + "<target name='run'><certReport domainPatterns='dev'/></target></project>"));
        project.addReference("com.melvetia.dpbuddy.license", "validated by the test");
        project.executeTarget("run");
        String output = out.toString(StandardCharsets.UTF_8);
        assertTrue(output, Pattern.compile(" +dev +ant-cert +\\d{4}-\\d\\d-\\d\\d +ant.dev.test +ant.dev.test").matcher(output).find());
    }
}

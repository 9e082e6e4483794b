/*
 * Runs the import command from the CLI and as an Ant task, on XML and ZIP exports, and checks
 * which objects land in the device domain. config wraps objects in an export for domain dev with
 * an empty files section. The tests cover transform definitions loaded from a file, inline
 * transforms nested in the Ant task, value updates, checkpoints and domain comments. They also
 * cover dry runs and how a rejected object affects the exit code.
 */
package com.melvetia.dpbuddy.dpimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ImportTest extends StandInTest {

    /**
     * Unlike the setConfig envelope, this one names domain dev and carries an empty files element.
     */
    private static String config(String objects) {
        return "<datapower-configuration version=\"3\"><configuration domain=\"dev\">" + objects
            + "</configuration><files/></datapower-configuration>";
    }

    @Test
    public void importsXmlWithTransformDefinitionsAndInlineUpdates() throws Exception {
        String file = writeFile("imp.xml", config("<XMLManager name=\"imp-xm\"><UserSummary>old</UserSummary>"
            + "<CacheSize>10</CacheSize></XMLManager><XMLManager name=\"imp-skip\"/>")).getPath();
        // In this Ant-style project, typedef registers TransformActionContainer as transform, and
        // transform t1 sets CacheSize on imp-xm to 20 and excludes imp-skip from the import.
        String defs = writeFile("defs.xml", "<project><typedef name=\"transform\" classname=\""
            + "com.melvetia.dpbuddy.xmltransform.TransformActionContainer\"/><transform id=\"t1\">"
            + "<setText xpath=\"//XMLManager[@name='imp-xm']/CacheSize\" value=\"20\"/>"
            + "<dpExclude class=\"XMLManager\" name=\"imp-skip\"/></transform></project>").getPath();
        // -transformId picks t1 from the definitions, -checkpoint leaves a checkpoint named
        // before-imp, and -domainComments puts release 7 on the Domain object in the default
        // domain.
        CliRun run = run("import", "-file", file, "-transformDefs", defs, "-transformId", "t1",
            "-checkpoint", "before-imp", "-domainComments", "release 7");
        assertEquals(run.toString(), 0, run.exitCode);
        String xml = state().objectXml(DOMAIN, "XMLManager", "imp-xm");
        assertTrue(xml, xml.contains("<CacheSize>20</CacheSize>"));
        assertNull(state().objectXml(DOMAIN, "XMLManager", "imp-skip"));
        assertTrue(state().checkpoints(DOMAIN).contains("before-imp"));
        assertTrue(state().objectXml("default", "Domain", DOMAIN).contains("release 7"));

        // This re-imports the same file without the transform, and -updates applies UserSummary
        // new only to objects matched by -applyUpdatesTo.
        run = run("import", "-file", file, "-resolveVars", "-updates", "UserSummary: new", "-applyUpdatesTo", "XMLManager: imp-xm");
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(state().objectXml(DOMAIN, "XMLManager", "imp-xm").contains("<UserSummary>new</UserSummary>"));
    }

    @Test
    public void importsZipWithNestedTransformInAnt() throws Exception {
        File zip = new File(tmp.getRoot(), "imp.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("export.xml"));
            // The Obsolete element in namespace urn:o is there for the delete action, which
            // reaches it through the n prefix declared in the transform.
            out.write(config("<XMLManager name=\"zip-xm\"><UserSummary>v1 build</UserSummary><Events><Cls>all</Cls></Events><UserDefined>off</UserDefined>"
                + "<o:Obsolete xmlns:o=\"urn:o\">x</o:Obsolete></XMLManager><XMLManager name=\"zip-other\"/>").getBytes(StandardCharsets.UTF_8));
        }
        // The transform adds SSLProxy, replaces the contents of Events, deletes the namespaced
        // element, turns v1 into v2 in text, sets UserDefined through updateValues, and dpInclude
        // limits the import to zip-xm.
        runInAnt(ImportAntTask.class.getName(), "<task file=\"" + zip + "\"><transform><namespace prefix=\"n\" uri=\"urn:o\"/>"
            + "<add xpath=\"//XMLManager[@name='zip-xm']\"><SSLProxy>p1</SSLProxy></add>"
            + "<update xpath=\"//XMLManager[@name='zip-xm']/Events\"><Cls>mgmt</Cls></update>"
            + "<delete xpath=\"//XMLManager/n:Obsolete\"/>"
            + "<replaceText textToReplace=\"v1\" replaceWith=\"v2\"/>"
            + "<updateValues updates=\"UserDefined: on\" applyUpdatesTo=\"XMLManager: zip-xm\"/>"
            + "<dpInclude class=\"XMLManager\" name=\"zip-xm\"/></transform></task>");

        String xml = state().objectXml(DOMAIN, "XMLManager", "zip-xm");
        assertTrue(xml, xml.contains("<SSLProxy>p1</SSLProxy>") && xml.contains("<UserSummary>v2 build</UserSummary>")
            && xml.contains("<Events><Cls>mgmt</Cls></Events>") && xml.contains("<UserDefined>on</UserDefined>")
            && !xml.contains("Obsolete"));
        // zip-other is left out because dpInclude keeps only zip-xm.
        assertNull(state().objectXml(DOMAIN, "XMLManager", "zip-other"));
    }

    @Test
    public void dryRunChangesNothing() throws Exception {
        String file = writeFile("dry.xml", config("<XMLManager name=\"dry-xm\"/>")).getPath();
        // A dry run still exits with 0, but the object must not appear.
        CliRun run = run("import", "-file", file, "-dryRun");
        assertEquals(run.toString(), 0, run.exitCode);
        assertNull(state().objectXml(DOMAIN, "XMLManager", "dry-xm"));
    }

    @Test
    public void rejectedObjectFailsTheImport() throws Exception {
        // A Domain object inside a non-default domain is rejected; the run exits with 12, and the
        // output names Domain:nested along with the reason.
        String file = writeFile("bad.xml", config("<XMLManager name=\"ok-xm\"/><Domain name=\"nested\"/>")).getPath();
        CliRun run = run("import", "-file", file);
        assertEquals(run.toString(), 12, run.exitCode);
        assertTrue(run.output, run.output.contains("Domain:nested") && run.output.contains("only be configured in the default domain"));
    }

    @Test
    public void reimportOnErrorKeepsFailOnErrorFalse() throws Exception {
        String file = writeFile("bad-again.xml", config("<XMLManager name=\"again-xm\"/><Domain name=\"nested\"/>")).getPath();
        // With -reimportOnError true and -failOnError false, the same rejection gives exit code 0
        // and a message saying that failures are ignored.
        CliRun run = run("import", "-file", file, "-reimportOnError", "true", "-failOnError", "false");
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(run.output, run.output.contains("Ignoring import failures"));
    }
}

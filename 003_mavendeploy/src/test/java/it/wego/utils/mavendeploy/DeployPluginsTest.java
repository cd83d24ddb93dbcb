/*
 * Runs the deploy, undeploy and config-processing mojos against a temporary project tree and
 * checks the files they leave behind. Properties files under deploy/ drive each mojo. The project
 * sits in root/project so that root/deploy can hold outer properties files. The wd.config system
 * property picks an environment file and is cleared after each test so it cannot leak into the
 * next.
 */
package it.wego.utils.mavendeploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeployPluginsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File project;
	private File webapps;

	@Before
	public void setUp() throws IOException {
		// newFolder with two names creates the nested root/project path; webapps is the deploy
		// directory the tests point to.
		project = tmp.newFolder("root", "project");
		webapps = tmp.newFolder("webapps");
	}

	@After
	public void clearConfig() {
		System.clearProperty("wd.config");
	}

	private void write(String path, String text) throws IOException {
		FileUtils.writeStringToFile(new File(project, path), text, "UTF-8");
	}

	private String read(String path) throws IOException {
		return FileUtils.readFileToString(new File(project, path), "UTF-8");
	}

	// sets the @Parameter fields the way Maven does for a project with finalName "app"
	private <T extends AbstractDeployPlugin> T mojo(T plugin) {
		plugin.projectDirectory = project;
		plugin.warName = "app";
		plugin.sourceWarDirectory = new File(project, "src/main/webapp");
		plugin.targetWarDirectory = new File(project, "target/app");
		return plugin;
	}

	@Test
	public void processConfigRendersWebXmlIntoTargetWarDirectory() throws Exception {
		write("deploy/default.properties", "title=Shop\n");
		// Both ${title}, taken from the properties, and the square-bracket tag are processed, so
		// neither is left in the output.
		write("src/main/webapp/WEB-INF/web.xml", "<name>${title}</name>[#if true]<ok/>[/#if]");
		mojo(new ProcessConfigPlugin()).execute();
		assertEquals("<name>Shop</name><ok/>", read("target/app/WEB-INF/web.xml"));
	}

	@Test
	public void deployWarCopiesWarIntoDeployDir() throws Exception {
		// deployDir is the absolute path of the temporary webapps folder.
		write("deploy/default.properties", "wd.doDeploy=true\nwd.deployDir=" + webapps + "\n");
		write("target/app.war", "war");
		mojo(new DeployPlugin()).execute();
		// The test compares the war's content, not just its presence.
		assertEquals("war", FileUtils.readFileToString(new File(webapps, "app.war"), "UTF-8"));
	}

	@Test(expected = MojoExecutionException.class)
	public void deployWarFailsWhenTheScriptExitsNonzero() throws Exception {
		// no target/app.war was built, so cp exits 1
		write("deploy/default.properties", "wd.doDeploy=true\nwd.deployDir=" + webapps + "\n");
		mojo(new DeployPlugin()).execute();
	}

	@Test
	public void undeployWarRemovesWarAndExplodedFolderFromDeployDir() throws Exception {
		write("deploy/default.properties", "wd.doUndeploy=true\nwd.deployDir=" + webapps + "\n");
		FileUtils.writeStringToFile(new File(webapps, "app.war"), "war", "UTF-8");
		FileUtils.writeStringToFile(new File(webapps, "app/index.html"), "page", "UTF-8");
		mojo(new UndeployPlugin()).execute();
		// Both app.war and the exploded app folder are removed, which leaves webapps empty.
		assertEquals(0, webapps.list().length);
	}

	@Test
	public void environmentFilesOverrideDefaultFilesAndNearerFilesOverrideOuterOnes() throws Exception {
		File root = project.getParentFile();
		FileUtils.writeStringToFile(new File(root, "deploy/default.properties"),
				"a=rootDefault\nb=rootDefault\nc=rootDefault\nwd.doUndeploy=true\n", "UTF-8");
		FileUtils.writeStringToFile(new File(root, "deploy/test.properties"), "a=rootTest\nb=rootTest\n", "UTF-8");
		write("deploy/default.properties", "a=projectDefault\nb=projectDefault\nc=projectDefault\n");
		write("deploy/test.properties", "a=projectTest\n");

		// Trace with wd.config=test: a is set in all four files, and the project test file wins. b
		// is missing from the project test file, so the root test file beats both default files. c
		// is only in the default files, and the project one beats the root one.
		System.setProperty("wd.config", "test");
		Properties test = mojo(new DeployPlugin()).loadProperties();
		assertEquals("projectTest", test.getProperty("a"));
		assertEquals("rootTest", test.getProperty("b"));
		assertEquals("projectDefault", test.getProperty("c"));
		// the bundled default.properties is overridden by a project file, or kept
		assertEquals("true", test.getProperty("wd.doUndeploy"));
		// wd.doDeploy is in none of the written files, so its false value comes from the bundled
		// defaults.
		assertEquals("false", test.getProperty("wd.doDeploy"));
	}

	@Test
	public void deployWarRunsOnlyWhenDoDeployIsExactlyTrue() throws Exception {
		write("target/app.war", "war");
		// Upper-case TRUE does not enable deployment, so no war is copied.
		write("deploy/default.properties", "wd.doDeploy=TRUE\nwd.deployDir=" + webapps + "\n");
		mojo(new DeployPlugin()).execute();
		assertFalse(new File(webapps, "app.war").exists());
	}

	@Test
	public void processConfigExcludesFilesAfterProcessing() throws Exception {
		// The space after the comma is trimmed. Exclusion runs after processing, and it also
		// removes old.txt, which was already in the target.
		write("deploy/default.properties",
				"wd.filesToProcess=WEB-INF/web.xml, WEB-INF/secret.xml\nwd.filesToExclude=WEB-INF/secret.xml,old.txt\n");
		write("src/main/webapp/WEB-INF/web.xml", "web");
		write("src/main/webapp/WEB-INF/secret.xml", "secret");
		write("target/app/old.txt", "old");
		mojo(new ProcessConfigPlugin()).execute();
		assertEquals("web", read("target/app/WEB-INF/web.xml"));
		assertFalse(new File(project, "target/app/WEB-INF/secret.xml").exists());
		assertFalse(new File(project, "target/app/old.txt").exists());
	}

	@Test
	public void processConfigKeepsAngleBracketSyntaxWhenFileStartsWithFtlHeader() throws Exception {
		write("deploy/default.properties", "title=Shop\n");
		// With the <#ftl> header, the angle-bracket tags are processed and the trailing [#if] is
		// left as text.
		write("src/main/webapp/WEB-INF/web.xml", "<#ftl><#if true>${title}</#if>[#if]");
		mojo(new ProcessConfigPlugin()).execute();
		assertEquals("Shop[#if]", read("target/app/WEB-INF/web.xml"));
	}

	@Test
	public void fixForWinConvertsOnlyDriveCToCygwinPath() {
		AbstractDeployPlugin plugin = new DeployPlugin();
		// Only C: is rewritten, to a Cygwin path with forward slashes; D: comes back unchanged.
		assertEquals("/cygdrive/c/work/app", plugin.fixForWin("C:\\work\\app"));
		assertEquals("D:\\work\\app", plugin.fixForWin("D:\\work\\app"));
	}

	@Test
	public void tokensToFilesSplitsOnCommasAndSkipsEmptyTokens() {
		AbstractDeployPlugin plugin = new DeployPlugin();
		File base = new File("base");
		// Tokens are trimmed, so a.xml and b.xml lose their surrounding spaces.
		assertEquals(ImmutableList.of(new File(base, "a.xml"), new File(base, "b.xml")),
				plugin.tokensToFiles(base, "a.xml , b.xml"));
		// The leading comma yields an empty token, which is skipped.
		assertEquals(ImmutableList.of(new File(base, "c.xml")), plugin.tokensToFiles(base, ",c.xml"));
	}

}

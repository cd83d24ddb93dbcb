/*
 * Shared base of the deploy goals: it merges layered properties files, renders FreeMarker
 * templates found next to the class on the classpath, and runs rendered scripts with bash.
 * Subclasses first call loadProperties or loadWdProperties, then pass the result to runScript or
 * to their own template rendering, using the directory parameters below.
 */
package it.wego.utils.mavendeploy;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.Parameter;

public abstract class AbstractDeployPlugin extends AbstractMojo {

	protected final Log logger = getLog();

	@Parameter(required = true, property = "projectDirectory", defaultValue = "${project.basedir}")
	protected File projectDirectory;

	@Parameter(required = true, property = "warName", defaultValue = "${project.build.finalName}")
	protected String warName;

	@Parameter(required = true, property = "sourceWarDirectory", defaultValue = "${project.basedir}/src/main/webapp")
	protected File sourceWarDirectory;

	@Parameter(required = true, property = "targetWarDirectory", defaultValue = "${project.build.directory}/${project.build.finalName}")
	protected File targetWarDirectory;

	/**
	 * Starts from the bundled default.properties, then loads every readable
	 * deploy/<env>.properties and deploy/default.properties from projectDirectory up to the root,
	 * where env is the wd.config system property; later loads overwrite earlier keys.
	 */
	protected Properties loadProperties() throws IOException {
		String configEnv = System.getProperty("wd.config", "default");
		logger.info("wego-deploy env = " + configEnv);
		Properties configData = new Properties();
		InputStream defaults = getClass().getResourceAsStream("default.properties");
		try {
			configData.load(defaults);
		} finally {
			IOUtils.closeQuietly(defaults);
		}
		List<File> toLoad = Lists.newArrayList();
		for (String name : Arrays.asList(configEnv, "default")) {
			File baseDir = projectDirectory;
			while (baseDir != null) {
				File configDir = new File(baseDir, "deploy");
				File file = new File(configDir, name + ".properties");
				if (file.canRead()) {
					toLoad.add(file);
				}
				baseDir = baseDir.getParentFile();
			}
		}
		// load outermost first so that closer files override
		for (File file : Lists.reverse(toLoad)) {
			logger.info("wego-deploy loading config from = " + file.getCanonicalPath());
			InputStream in = new FileInputStream(file);
			try {
				configData.load(in);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
		return configData;
	}

	/**
	 * Keeps only keys starting with wd. and drops that prefix, so wd.doDeploy=true becomes
	 * doDeploy -> true.
	 */
	protected Map<String, String> loadWdProperties() throws IOException {
		Properties config = loadProperties();
		Map<String, String> res = Maps.newHashMap();
		for (Map.Entry entry : config.entrySet()) {
			if (entry.getKey().toString().startsWith("wd.")) {
				res.put(((String) entry.getKey()).replaceFirst("wd[.]", ""), (String) entry.getValue());
			}
		}
		return res;
	}

	protected Configuration getFtlConfiguration() {
		Configuration configuration = new Configuration();
		configuration.setTemplateLoader(new ClassTemplateLoader(getClass(), ""));
		return configuration;
	}

	// converts a Windows C: path into its cygwin form for bash
	protected String fixForWin(String fileName) {
		if (fileName.matches("^C:\\\\.*")) {
			return fileName.replaceFirst("C:\\\\", "/cygdrive/c/").replaceAll("\\\\", "/");
		} else {
			return fileName;
		}
	}

	/**
	 * Renders the template into a temporary script with data plus projectDirectory and warName,
	 * then runs it with bash on Maven's console; the builder throws on duplicate keys, so data
	 * must not contain those two keys.
	 */
	protected void runScript(String script, Map data) throws IOException, TemplateException, InterruptedException {
		Configuration configuration = getFtlConfiguration();
		File deployScript = File.createTempFile("deployScript", "_XXXXXX.sh");
		FileWriter writer = new FileWriter(deployScript);
		try {
			configuration
					.getTemplate(script)
					.process(
							ImmutableMap.builder()
									.putAll(data)
									.put("projectDirectory", fixForWin(projectDirectory.getAbsolutePath()))
									.put("warName", fixForWin(warName)).build(),
							writer
					);
		} finally {
			writer.close();
		}
		logger.debug("running script = " + FileUtils.readFileToString(deployScript));
		Process process = new ProcessBuilder("bash", deployScript.getAbsolutePath()).inheritIO().start();
		// Waits for bash to finish before the script file it reads is deleted; a nonzero exit
		// status fails the goal.
		int exitStatus = process.waitFor();
		FileUtils.deleteQuietly(deployScript);
		if (exitStatus != 0) {
			throw new IOException("script " + script + " exited with status " + exitStatus);
		}
	}

	/**
	 * Splits on commas and the spaces around them and skips empty tokens, so "a , b" gives
	 * baseDir/a and baseDir/b, and an empty string gives an empty list.
	 */
	protected List<File> tokensToFiles(File baseDir, String tokens) {
		List<File> files = Lists.newArrayList();
		for (String token : tokens.split(" *, *")) {
			if (!Strings.isNullOrEmpty(token)) {
				files.add(new File(baseDir, token));
			}
		}
		return files;
	}

}

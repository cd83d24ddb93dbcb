/*
 * Maven goal process-config, run before packaging, renders each file listed in wd.filesToProcess
 * from the source webapp directory as a FreeMarker template. The data model is every loaded
 * property with its key unchanged, and the output goes to the same relative path in the target
 * directory. Afterwards it deletes the files listed in wd.filesToExclude from the target
 * directory.
 */
package it.wego.utils.mavendeploy;

import com.google.common.collect.Maps;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(
		name = "process-config",
		defaultPhase = LifecyclePhase.PREPARE_PACKAGE
)
public class ProcessConfigPlugin extends AbstractDeployPlugin {

	public void execute() throws MojoExecutionException, MojoFailureException {
		try {
			Configuration configuration = new Configuration();
			
			Properties configData = loadProperties();

			String filesToProcessStr = configData.getProperty("wd.filesToProcess", "WEB-INF/web.xml");
			String filesToExcludeStr = configData.getProperty("wd.filesToExclude", "");


			logger.info("wego-deploy source dir = " + sourceWarDirectory);
			logger.info("wego-deploy target dir = " + targetWarDirectory);

			for (File sourceFile : tokensToFiles(sourceWarDirectory, filesToProcessStr)) {
				// For example sourceWarDirectory/WEB-INF/web.xml is written to
				// targetWarDirectory/WEB-INF/web.xml, with parent directories created first.
				File targetFile = targetWarDirectory.toPath()
						.resolve(sourceWarDirectory.toPath().relativize(sourceFile.toPath())).toFile();
				logger.info("wego-deploy processing file " + sourceFile + " -> " + targetFile);
				targetFile.getParentFile().mkdirs();
				String source = FileUtils.readFileToString(sourceFile);
				// force square bracket syntax when the file has no ftl header
				if (!source.matches("(?s)^.#ftl.*")) {
					source = "[#ftl]" + source;
				}
				// The template is built from the string, so this Configuration needs no template
				// loader.
				Template template = new Template(sourceFile.getAbsolutePath(), new StringReader(source), configuration);
				FileWriter writer = new FileWriter(targetFile);
				try {
					template.process(
							Maps.fromProperties(configData),
							writer
					);
				} finally {
					writer.close();
				}
			}
			// Deletion runs after rendering, so an excluded path can be one that was just
			// processed; the default empty list deletes nothing.
			for (File file : tokensToFiles(targetWarDirectory, filesToExcludeStr)) {
				logger.info("excluding target file = " + file);
				FileUtils.deleteQuietly(file);
			}

		} catch (Exception e) {
			logger.error(e);
			throw new MojoExecutionException("error", e);
		}
	}


}

/*
 * Maven goal deploy-war, bound to the deploy phase by default, runs deployScriptTemplate.ftl with
 * the wd. properties exposed to the template as wd, and wraps any failure in a
 * MojoExecutionException.
 */
package it.wego.utils.mavendeploy;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "deploy-war", defaultPhase = LifecyclePhase.DEPLOY)
public class DeployPlugin extends AbstractDeployPlugin {

	public void execute() throws MojoExecutionException, MojoFailureException {
		try {
			Map<String, String> wdProperties = loadWdProperties();
			// Only the exact lowercase string true enables deployment; a missing key or TRUE skips
			// it.
			if (Objects.equal(wdProperties.get("doDeploy"), Boolean.TRUE.toString())) {
				runScript("deployScriptTemplate.ftl", ImmutableMap.of("wd", wdProperties));
			}
		} catch (Exception e) {
			logger.error(e);
			throw new MojoExecutionException("error", e);
		}
	}

}

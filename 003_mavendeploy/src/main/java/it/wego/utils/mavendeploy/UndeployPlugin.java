/*
 * Maven goal undeploy-war, bound to the initialize phase by default, runs
 * undeployScriptTemplate.ftl with the wd. properties as wd only when wd.doUndeploy is exactly
 * true; any failure becomes a MojoExecutionException.
 */
package it.wego.utils.mavendeploy;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "undeploy-war", defaultPhase = LifecyclePhase.INITIALIZE)
public class UndeployPlugin extends AbstractDeployPlugin {

	public void execute() throws MojoExecutionException, MojoFailureException {
		try {
			Map<String, String> wdProperties = loadWdProperties();
			// Uses the same exact, case-sensitive check that deploy-war applies to doDeploy.
			if (Objects.equal(wdProperties.get("doUndeploy"), Boolean.TRUE.toString())) {
				runScript("undeployScriptTemplate.ftl", ImmutableMap.of("wd", wdProperties));
			}
		} catch (Exception e) {
			logger.error(e);
			throw new MojoExecutionException("error", e);
		}
	}

}

cp "${projectDirectory}/target/${warName}.war" "${wd.deployDir}/"

rm -rf "${wd.deployDir}/${warName}.war" "${wd.deployDir}/${warName}"

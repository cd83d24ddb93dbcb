<#attempt>
<#assign errorText = "">
<#if data.error??><#assign errorText = (data.error.message)!data.error?string></#if>
<#if errorText?starts_with("$")><#attempt><#assign errorText = localization.processText(errorText)!errorText><#recover></#attempt></#if>
<div class="wgf-renderingErrorMessage" data-wgf-originalcomponentid="${(data.originalComponentId!"")?html}">${errorText?html}</div>
<#recover>
<div class="wgf-renderingErrorMessage"></div>
</#attempt>

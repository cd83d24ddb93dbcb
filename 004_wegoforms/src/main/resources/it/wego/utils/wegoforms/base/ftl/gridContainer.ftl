<div ${api.getHeader("wgf-gridContainer")}>
	<table class="wgf-gridContainer-table">
<#if (component.label!"")?has_content>
		<tr><#list api.gridHeaders as header><th>${header?html}</th></#list></tr>
</#if>
<#list api.componentsGridStructure as row>
		<tr><#list row as cell><td><#if cell??>${formContext.getRenderingResult(cell).result}</#if></td></#list></tr>
</#list>
	</table>
<#list api.offgridComponentList as offgrid>
	${formContext.getRenderingResult(offgrid).result}
</#list>
</div>

<table class="wgf-grid">
	<thead>
		<tr><#list tableHeaders as header><th>${header?html}</th></#list></tr>
	</thead>
	<tbody>
<#list tableRows as row>
		<tr><#list row as cell><td>${cell}</td></#list></tr>
</#list>
	</tbody>
</table>

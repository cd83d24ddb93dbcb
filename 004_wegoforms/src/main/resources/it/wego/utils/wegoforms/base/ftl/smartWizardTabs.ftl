<ul class="anchor">
<#list components as step>
	<li><a href="#${componentNs}_tabId_${step.order?c}"><span class="stepNumber">${step_index + 1}</span> <span class="stepDesc">${(step.displayLabel!"")?html}</span></a></li>
</#list>
</ul>

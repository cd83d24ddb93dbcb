$(function () {
<#list fieldList as field>
	$('#${field.fieldId}').find('.wgf-autocomplete-label').on('autocompleteselect input', function () {
	<#list field.nextComponentList as nextField>
		$('#${nextField.fieldId}').find('input').val('');
	</#list>
	});
</#list>
});

$(function () {
	var cascade = function (parent, child, key) {
		var options = child.find('option').clone();
		var filter = function () {
			var value = parent.val(), current = child.val();
			child.empty().append(options.filter(function () {
				var parentValue = $(this).attr('data-' + key);
				return parentValue === undefined || parentValue === value;
			}).clone());
			child.val(current);
			if (child.val() !== current) {
				child.val(child.find('option').first().val());
			}
			child.trigger('change');
		};
		parent.on('change', filter);
		filter();
	};
<#list fieldList2 as parentField>
	cascade($('#${parentField.fieldHtmlId}'), $('#${fieldList1[parentField_index].fieldHtmlId}'), '${parentField.referenceName?js_string}');
</#list>
});

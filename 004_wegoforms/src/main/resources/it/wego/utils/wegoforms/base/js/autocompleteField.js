$(function () {
	var wrapper = $('#${fieldId}');
	var text = wrapper.find('.wgf-autocomplete-label');
	var code = wrapper.find('.wgf-autocomplete-value');
<#if autocompleteUrl??>
	var source = function (request, response) {
		$.getJSON('${autocompleteUrl?js_string}', { term: request.term, query: request.term }, function (result) {
			response(result.data || []);
		});
	};
<#else>
	var data = ${gsonFieldData!"[]"};
	var source = function (request, response) {
		var term = request.term<#if valueForEmptyData??> || '${valueForEmptyData?js_string}'</#if>;
		response($.ui.autocomplete.filter(data, term));
	};
</#if>
	text.autocomplete({
		source: source,
		minLength: 0,
		select: function (event, ui) {
			text.val(ui.item.label);
			code.val(ui.item.value);
			return false;
		},
		focus: function (event, ui) {
			text.val(ui.item.label);
			return false;
		}
	});
	text.on('input', function () {
		code.val('');
	});
<#if initialData??>
	var initial = ${initialData};
	if (initial.length) {
		text.val(initial[0].label);
		code.val(initial[0].value);
	}
</#if>
});

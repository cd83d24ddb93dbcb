$(function () {
	var field = $('#${fieldId}');
	var options = ${select2Options};
<#if isRemote>
	var url = '${api.buildActionUrl("getSelectData")?js_string}';
	var pageSize = 20;
	var toItem = function (record) {
		return { id: record.value, text: record.label };
	};
	options.ajax = {
		url: url,
		dataType: 'json',
		quietMillis: 250,
		data: function (term, page) {
			return { query: term, page: page, pageSize: pageSize };
		},
		results: function (response, page) {
			return { results: $.map(response.data || [], toItem), more: page * pageSize < response.total };
		}
	};
	options.initSelection = function (element, callback) {
		var value = $(element).val();
		if (value) {
			$.getJSON(url, { value: value }, function (response) {
				if (response.data && response.data.length) {
					callback(toItem(response.data[0]));
				}
			});
		}
	};
</#if>
	field.select2(options);
});

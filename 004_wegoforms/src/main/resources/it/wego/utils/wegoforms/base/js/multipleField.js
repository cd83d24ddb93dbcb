$(function () {
	var table = $('#${multipleFieldRootTableId}');
	$('#${addRowButtonId}').click(function (event) {
		event.preventDefault();
		var index = 0;
		table.children('.wgf-multipleFieldTableRow').children('.wgf-multipleRowIndex').each(function () {
			index = Math.max(index, parseInt($(this).text(), 10) + 1);
		});
		$.get('${addFieldUrl?js_string}&additionalRowIndex=' + index, function (html) {
			table.children('.wgf-multipleFieldTableActions').before(html);
		}, 'text');
	});
});

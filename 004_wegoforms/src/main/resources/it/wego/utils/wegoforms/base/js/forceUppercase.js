$(function () {
	$('#${fieldId}').on('input change', function () {
		var field = $(this), value = field.val();
		if (value !== value.toUpperCase()) {
			field.val(value.toUpperCase());
		}
	});
});

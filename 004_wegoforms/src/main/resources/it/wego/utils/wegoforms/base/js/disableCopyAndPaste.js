$(function () {
	$('#${fieldId}').on('copy paste cut drop', function (event) {
		event.preventDefault();
	});
});

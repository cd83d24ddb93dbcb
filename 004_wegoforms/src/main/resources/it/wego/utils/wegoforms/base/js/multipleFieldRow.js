$(function () {
	$('#${deleteRowButtonId}').click(function (event) {
		event.preventDefault();
		$(this).closest('.wgf-multipleFieldTableRow').remove();
	});
});

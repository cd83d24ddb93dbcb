$(function () {
	if (window.CKEDITOR) {
		CKEDITOR.replace('${fieldId}');
	}
});

$(function () {
	var url = '${redirectUrl?js_string}';
	$('#${anchorId}').wrapInner($('<a/>').attr('href', url));
	window.location.href = url;
});

$(function () {
	$('#${rootId}').tabs();
});

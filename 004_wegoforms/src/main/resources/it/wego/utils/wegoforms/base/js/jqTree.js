$(function () {
	$('#${api.rootElementId}').tree(${treeConfig});
});

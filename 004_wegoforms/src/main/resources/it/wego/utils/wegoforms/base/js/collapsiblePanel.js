$(function () {
	$('#${rootId}').accordion($.extend({ heightStyle: 'content' }, ${accordionConfig}));
});

$(function () {
	var wizard = $('#${wizardContainerId}');
	var links = wizard.children('ul').find('a');
	var steps = links.map(function () {
		return document.getElementById($(this).attr('href').substring(1));
	});
	var actions = $('<div class="wgf-smartWizard-actions"/>').appendTo(wizard);
	var previous = $('<button type="button" class="wgf-button">&lt;</button>').appendTo(actions);
	var next = $('<button type="button" class="wgf-button">&gt;</button>').appendTo(actions);
	var current = 0;
	var show = function (index) {
		current = index;
		$(steps).hide();
		$(steps[index]).show();
		links.removeClass('selected').eq(index).addClass('selected');
		previous.prop('disabled', index === 0);
		next.prop('disabled', index >= steps.length - 1);
	};
	links.click(function (event) {
		event.preventDefault();
		show(links.index(this));
	});
	previous.click(function () {
		show(current - 1);
	});
	next.click(function () {
		show(current + 1);
	});
	show(0);
});

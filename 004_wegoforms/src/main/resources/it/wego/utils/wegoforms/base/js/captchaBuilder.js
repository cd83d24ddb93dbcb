$(function () {
	$('#${rootComponentId}').on('click', '.wgf-reloadCaptchaButton', function (event) {
		event.preventDefault();
		var captcha = $(this).closest('.wf-captchawrapper');
		$.get('${reloadCaptchaUrl?js_string}', function (html) {
			captcha.replaceWith(html);
		}, 'text');
	});
});

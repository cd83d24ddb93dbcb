$(function () {
	var wrapper = $('#${wrapperId}');
	var link = wrapper.find('.wgf-fileUpload-download');
	var message = wrapper.find('.wgf-fileUpload-message');
	wrapper.find('.wgf-fileUpload-file').on('change', function () {
		if (!this.files || !this.files.length) {
			return;
		}
		var formData = new FormData();
		formData.append('file', this.files[0]);
		message.text('');
		$.ajax({
			url: '${formTargetUrl?js_string}',
			type: 'POST',
			data: formData,
			processData: false,
			contentType: false,
			dataType: 'json'
		}).done(function (response) {
			if (response.success) {
				wrapper.find('.wgf-fileUpload-id').val(response.data.fileId);
				wrapper.find('.wgf-fileUpload-name').val(response.data.fileName);
				link.text(response.data.fileName).attr('href', '${fileDownloadUrl?js_string}&fileId='
						+ encodeURIComponent(response.data.fileId) + '&fileName=' + encodeURIComponent(response.data.fileName));
			} else {
				message.text(response.message);
			}
		}).fail(function (xhr) {
			message.text(xhr.responseText || xhr.statusText);
		});
	});
});

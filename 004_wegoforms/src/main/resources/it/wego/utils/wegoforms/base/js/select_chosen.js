$(function () {
	$('#${fieldId}').chosen(${chosenOptions});
});

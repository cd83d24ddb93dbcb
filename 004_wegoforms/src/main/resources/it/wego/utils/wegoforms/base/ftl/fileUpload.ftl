<#assign fieldName = component.name!"">
<div ${api.getHeader(wrapperId, "wgf-fileUpload")}>
	<label class="wgf-label">${(component.displayLabel!"")?html}<#if component.required> (*)</#if> : </label>
	<input type="file" class="wgf-fileUpload-file"/>
	<input type="hidden" class="wgf-fileUpload-id" name="${fieldName?html}_file_id" value="${(currentFileId!"")?html}"/>
	<input type="hidden" class="wgf-fileUpload-name" name="${fieldName?html}_file_name" value="${(currentFileName!"")?html}"/>
	<a class="wgf-fileUpload-download"<#if currentFileId??> href="${fileDownloadUrl?html}&amp;fileId=${currentFileId?url('UTF-8')}&amp;fileName=${currentFileName?url('UTF-8')}"</#if>>${(currentFileName!"")?html}</a>
	<span class="wgf-fileUpload-message"></span>
</div>

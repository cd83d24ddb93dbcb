<a ${api.getHeader("wgf-orbeonFormBuilderLink")} href="${api.formEditorLink?html}" target="_blank">${(component.displayLabel!"Form builder")?html}</a>

<div ${api.getHeader("wgf-inlineComponentEditor")} data-wgf-localization-url="${api.localizationUrl?html}" data-wgf-editor-service-url="${api.editorServiceUrl?html}"></div>

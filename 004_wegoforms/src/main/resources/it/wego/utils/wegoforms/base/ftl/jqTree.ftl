<div ${api.getHeader("wgf-jqTree")}></div>

<#assign resourcesUrl = (component.getAttributeString("htmlPage-resourcesUrl")!"")?html>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<title>${(component.displayLabel!"")?html}</title>
<link rel="stylesheet" href="${resourcesUrl}/jquery-ui-dist/jquery-ui.min.css"/>
<link rel="stylesheet" href="${resourcesUrl}/chosen-js/chosen.min.css"/>
<link rel="stylesheet" href="${resourcesUrl}/select2/select2.css"/>
<link rel="stylesheet" href="${resourcesUrl}/jqtree/jqtree.css"/>
<script type="text/javascript" src="${resourcesUrl}/jquery/dist/jquery.min.js"></script>
<script type="text/javascript" src="${resourcesUrl}/jquery-ui-dist/jquery-ui.min.js"></script>
<script type="text/javascript" src="${resourcesUrl}/chosen-js/chosen.jquery.min.js"></script>
<script type="text/javascript" src="${resourcesUrl}/select2/select2.min.js"></script>
<script type="text/javascript" src="${resourcesUrl}/jqtree/tree.jquery.js"></script>
<script type="text/javascript" src="${resourcesUrl}/ckeditor4/ckeditor.js"></script>
</head>
<body>
${api.childs}
</body>
</html>

<w:document>
<w:p>To: ${name}</w:p>
<#list items as item>
<w:p>Item: ${item}</w:p>
</#list>
<w:binData>${photo}</w:binData>
</w:document>

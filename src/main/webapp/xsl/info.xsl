<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/Root">
    <html><body><dl>
      <xsl:for-each select="*">
        <dt><xsl:value-of select="name()"/></dt><dd><xsl:value-of select="."/></dd>
      </xsl:for-each>
    </dl></body></html>
  </xsl:template>
</xsl:stylesheet>

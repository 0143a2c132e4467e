<?xml version="1.0" encoding="UTF-8"?>
<!-- The share text of the first hit of an answer. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" media-type="text/plain" encoding="UTF-8" />
  <xsl:template match="/">
    <xsl:variable name="doc" select="/response/result/doc[1]" />
    <xsl:value-of select="concat($doc/str[@name='title'], ' by ', $doc/str[@name='maker'], ' (', $doc/int[@name='year'], ')')" />
  </xsl:template>
</xsl:stylesheet>

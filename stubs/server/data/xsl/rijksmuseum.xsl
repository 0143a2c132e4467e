<?xml version="1.0" encoding="UTF-8"?>
<!-- The detail page of the first hit of an answer. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" media-type="text/html" encoding="UTF-8" />
  <xsl:template match="/">
    <xsl:variable name="doc" select="/response/result/doc[1]" />
    <html>
      <head><title><xsl:value-of select="$doc/str[@name='title']" /></title></head>
      <body>
        <h1 id="title"><xsl:value-of select="$doc/str[@name='title']" /></h1>
        <p id="maker"><xsl:value-of select="$doc/str[@name='maker']" />, <xsl:value-of select="$doc/int[@name='year']" /></p>
        <xsl:if test="$doc/str[@name='thumbnailurl']">
          <a id="image" href="{concat('guezzimg', substring-after($doc/str[@name='thumbnailurl'], 'http'))}">
            <img src="{$doc/str[@name='thumbnailurl']}" alt="" />
          </a>
        </xsl:if>
        <p><xsl:value-of select="$doc/str[@name='description']" /></p>
        <a id="geo" href="geo:{$doc/str[@name='location']}">Map</a>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>

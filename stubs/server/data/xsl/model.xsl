<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the models core's answer into the interaction model that its first document holds. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" media-type="application/xml" encoding="UTF-8" />
  <xsl:template match="/">
    <xsl:value-of select="/response/result/doc[1]/str[@name='model']" />
  </xsl:template>
</xsl:stylesheet>

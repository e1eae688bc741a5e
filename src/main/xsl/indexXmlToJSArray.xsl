<?xml version="1.0" encoding="UTF-8"?>
<!--
	Writes index_data.js from the Eclipse help index (index/entry@keyword holding topic@href,@title):
	for each entry ["keyword", ""], for each of its topics ["   title", "href"], in one array.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>

	<xsl:template match="/">
		<xsl:text>var gIndexData = [&#10;</xsl:text>
		<xsl:for-each select="//entry | //topic">
			<xsl:if test="position() &gt; 1">,</xsl:if>
			<xsl:text>["</xsl:text>
			<xsl:choose>
				<xsl:when test="self::entry">
					<xsl:call-template name="escape">
						<xsl:with-param name="text" select="@keyword"/>
					</xsl:call-template>
					<xsl:text>", ""]</xsl:text>
				</xsl:when>
				<xsl:otherwise>
					<xsl:text>   </xsl:text>
					<xsl:call-template name="escape">
						<xsl:with-param name="text" select="@title"/>
					</xsl:call-template>
					<xsl:text>", "</xsl:text>
					<xsl:value-of select="@href"/>
					<xsl:text>"]</xsl:text>
				</xsl:otherwise>
			</xsl:choose>
			<xsl:text>&#10;</xsl:text>
		</xsl:for-each>
		<xsl:text>];&#10;</xsl:text>
	</xsl:template>

	<!-- double quotes escaped as \" -->
	<xsl:template name="escape">
		<xsl:param name="text"/>
		<xsl:choose>
			<xsl:when test="contains($text, '&quot;')">
				<xsl:value-of select="substring-before($text, '&quot;')"/>
				<xsl:text>\"</xsl:text>
				<xsl:call-template name="escape">
					<xsl:with-param name="text" select="substring-after($text, '&quot;')"/>
				</xsl:call-template>
			</xsl:when>
			<xsl:otherwise>
				<xsl:value-of select="$text"/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>

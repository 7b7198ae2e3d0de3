<?xml version="1.0" encoding="ISO-8859-1"?>
<!DOCTYPE helpset PUBLIC "-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN"
    "http://java.sun.com/products/javahelp/helpset_2_0.dtd">
<helpset version="2.0">
  <title>CADEMIA Hilfe</title>
  <maps>
    <homeID>content</homeID>
    <mapref location="Map.jhm"/>
  </maps>
  <view>
    <name>TOC</name>
    <label>Inhalt</label>
    <type>javax.help.TOCView</type>
    <data>TOC.xml</data>
  </view>
</helpset>

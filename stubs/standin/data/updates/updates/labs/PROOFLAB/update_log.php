<?xml version="1.0" encoding="UTF-8"?>
<updates>
  <description>http://www.vendor.example/updates/labs/PROOFLAB/description.html</description>
  <update-file>
    <file-name>LabTemplates</file-name>
    <version>1.0</version>
    <file-location>lab-templates-dir</file-location>
    <download-path>http://www.vendor.example/updates/labs/PROOFLAB/LabTemplates.zip</download-path>
    <os>all</os>
    <lab-id>PROOFLAB</lab-id>
  </update-file>
</updates>

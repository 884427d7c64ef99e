<?xml version="1.0" encoding="UTF-8"?>
<updates>
  <description>http://www.vendor.example/updates/albums/description.html</description>
  <update-file>
    <file-name>Plain Albums</file-name>
    <version>1.0</version>
    <file-location>album-co-dir</file-location>
    <download-path>http://www.vendor.example/updates/albums/PlainAlbums.zip</download-path>
    <os>all</os>
  </update-file>
</updates>

<?xml version="1.0" encoding="UTF-8"?>
<updates>
  <urgency>not-urgent</urgency>
</updates>

/*
 * Carries one notification from a NativeProxy to its listeners: the source, the event type, a
 * progress percent, the tool, the raw message text and two times. Because the constructor is
 * private, instances come only from the nested Builder, and afterwards they offer getters alone.
 */
package com.torberel.imagealigner;

/**
 * POJO to hold Imagealigner events
 */

public class ProxyEvent {
	private NativeProxy source;
	private int percent;
	private long processStartTime;
	private long eventFireTime;
	private Tool tool;
	private String originalMessageValue;
	private ProxyEventType type;
	private ProxyEvent() {
	}

	public NativeProxy getSource() {
		return source;
	}

	public int getPercent() {
		return percent;
	}

	public long getProcessStartTime() {
		return processStartTime;
	}

	public long getEventFireTime() {
		return eventFireTime;
	}

	public Tool getTool() {
		return tool;
	}

	public ProxyEventType getType() {
		return type;
	}

	public String getOriginalMessageValue() {
		return originalMessageValue;
	}

	static public class Builder {
		private NativeProxy source;
		private int percent;
		private long processStartTime;
		private Tool tool;
		String originalMessage;
		private long timeStamp;
		private ProxyEventType type;

		/**
		 * Percent defaults to -1 for events that carry no progress value. The fire time is taken
		 * when this builder is created, not when build is called, unless timeStamp overrides it.
		 */
		public Builder(NativeProxy source, ProxyEventType type) {
			this.source = source;
			// default percent
			this.percent = -1;
			// default time stamp
			this.timeStamp = System.currentTimeMillis();
			this.type = type;
		}

		public Builder timeStamp(long ts) {
			this.timeStamp = ts;
			return this;
		}

		public Builder percent(int percent) {
			this.percent = percent;
			return this;
		}

		public Builder processStartTime(long processStartTime) {
			this.processStartTime = processStartTime;
			return this;
		}

		public Builder tool(Tool tool) {
			this.tool = tool;
			return this;
		}

		public Builder originalMessage(String messege) {
			this.originalMessage = messege;
			return this;
		}

		/**
		 * Copies timeStamp into eventFireTime. processStartTime stays 0 unless it was set.
		 */
		public ProxyEvent build() {
			ProxyEvent evt = new ProxyEvent();
			evt.percent = this.percent;
			evt.processStartTime = this.processStartTime;
			evt.source = this.source;
			evt.tool = this.tool;
			evt.originalMessageValue = this.originalMessage;
			evt.eventFireTime = this.timeStamp;
			evt.type = this.type;
			return evt;
		}

	}
}

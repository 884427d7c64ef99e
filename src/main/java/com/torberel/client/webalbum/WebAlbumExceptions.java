package com.torberel.client.webalbum;

public class WebAlbumExceptions {

	/**
	 * error thrown if it was not possible to create an order
	 * 
	 *
	 */
	public static class OrderIncomplete extends Exception{
		private String errMsg = null;
		
		/**The name of the error to show the manaular order processing screen*/
		public String orderManagementErrorName = null;

		public OrderIncomplete(String msg){
			super(msg);
			this.errMsg = msg;
		}
		public OrderIncomplete(String msg, Throwable cause){
			super(msg, cause);
			this.errMsg = msg;
		}
		/**
		 * Returns only the message, without the class name, so it can go straight into dialog
		 * text.
		 */
		public String toString(){ 
			return errMsg;
		}
		
	}
}

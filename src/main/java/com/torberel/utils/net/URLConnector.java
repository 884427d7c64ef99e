package com.torberel.utils.net;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Basic class used to implement the http get/post communication
 * with a remote server.  Implements http POST and GET.  Simplifies
 * the GET and POST method to 1 line of code.  The classes attributes
 * are exposed in order to provide a greater number of http services.
 */
 public class URLConnector {
 	
 	/**
 	 * MyUrlParm is an inner private class.
 	 * Implementation of the URLParm interface
 	 */
 	private class MyUrlParm implements URLParm {
 		/**
 		 * Name and value are held exactly as given. Encoding, if any, happens only in
 		 * genParameterList.
 		 */
 		private String name=null;
 		private Object value=null;
 		
 		public MyUrlParm(String name,Object value) {
 			this.name=name;
 			this.value=value;
 		}//End of MyUrlParm
 		
 		public Object getValue() {
 			return value;
 		}//End of getValue
 		
 		public String getName() {
 			return name;
 		}//End of getName
 		
 	}//End of private class MyUrlParm
	private String strMethod=null;
	private String strCookie=null;
	private String strUrl=null;
	private String strContentType=null;
	private Object content=null;
	private URLConnection uc=null;
	private Vector vecArgs=null;
	/**
	 * This flag is static, so enabling it prints headers for every connection made by any
	 * instance.
	 */
	private static boolean isDebugMode=false;
	
	/**
	 * Turns printing of request and response headers on or off
	 * @param flag  The true false of the Debug Mode flag
	 */
	public static void setDebugMode(boolean flag){
		isDebugMode=flag;
	}//end of setDebugMode()
	/**
	 * Connection made with the url 
	 * @param uc The URL Connection used to connect to the server
	 * @exception IOException If there is a problem with the connection
	 */
	private static void uc_connect(URLConnection uc) throws IOException{
		if( isDebugMode )
			printRequestHeader(uc);
		uc.connect();
		if( isDebugMode )
			printResponseHeader(uc);
	}//end of uc_connect()

	/**
	 * Constructor
	 * Default http method == "GET"
	 */
	public URLConnector() {
		strMethod="GET";
	}//end of URLConnector()
	
	/**
	 * 	set the http method
	 * @param strMethod Parameter used to describe if the client wants to use "GET/POST" methods
	 */
	 public void setMethod(String strMethod){
	 	this.strMethod=strMethod;
	 }//end of setMethod()
	
	/**
	 * get the http method 
	 * @return the String for the http method
	 */
	public String getMethod(){
		return strMethod;
	}//end of getMethod()
	
	 /**
	  * Set the URL
	  * @param strUrl the String model of the URL
	  */
	 public void setUrl(String strUrl){
	 	this.strUrl=strUrl;
	 }//end of setUrl()
	
	/**
	 * get the URL
	 * @return The strUrl of the URL. This strUrl is then used further to make URL object
	 */
	public String getUrl(){
		return strUrl;
	}//end of getUrl()
	
	/**
	 * Set the cookie sent with the request
	 * @param strCookie the string version of the Cookie
	 */
	public void setCookie(String strCookie){
		this.strCookie=strCookie;
	}//end of setCookie()
	
	/**
	 * Get the cookie sent with the request
	 * @return the String version of the cookie
	 */
	public String getCookie(){
		return strCookie;
	}//end of getCookie()
	
	/**
	 * Set content type
	 * @param strContentType This is to tell weather the contenttype is binary, text or XML 
	 */
	public void setContentType(String strContentType){
		this.strContentType=strContentType;
	}//end of setContentType()
	
	/**
	 * get content type
	 * @return Binary, text, XML etc types
	 */
	public String getContentType(){
		return strContentType;
	}//end of getContentType()
	
	public void setContent(Object content){
		this.content=content;
	}//end of setContent()
	
	public Object getContent(){ return content; }//end of getContent()
	
	public void setArgs(Vector vecArgs){ this.vecArgs=vecArgs; }//end of setArgs()
	
	public Vector getArgs(){ return vecArgs; }//end of getArgs()
	
	/**
	 * The vector is created on first use. Arguments keep insertion order, which is their order in
	 * the query string or body.
	 */
	public void addArg(URLParm p){
		if(vecArgs==null) vecArgs= new Vector();
		vecArgs.addElement(p);
	}//end of addArg()
	
	/**
	 * Adds the agrString name and the corresponding value to the http String
	 * @param name Name used to describe the name of the parameter
	 * @param value Value of the parameter
	 */
	public void addArg(String name,Object value){
		addArg( new MyUrlParm(name,value) );
	}//end of addArg()
	
	/**
	 * The connect method used to make the connection with the server
	 * @exception MalformedURLException If you are a creating an invalid URL
	 * @exception IOException There is a problem with the connection
	 */
	public void connect() throws MalformedURLException,IOException {
		String strUrlAddress=null;
		if( "POST".equalsIgnoreCase(getMethod()) && getContent()==null )
			strUrlAddress=strUrl;
		else
			strUrlAddress=formGetURL(strUrl,vecArgs,getMethod());
		URL url= new URL(strUrlAddress);
		uc=url.openConnection();
		if(getCookie()!=null) uc.setRequestProperty(URLDefs.COOKIE,getCookie());
		if(getContentType()!=null) uc.setRequestProperty(URLDefs.CONTENTTYPE,getContentType());
		// Only String and byte[] content is measured and written. A String is sent as its UTF-8
		// bytes, so its length is the count of those bytes.
		if(getContent()!=null ) {
			if(getContent() instanceof String ) {
				uc.setRequestProperty(URLDefs.CONTENTLENGTH,String.valueOf(((String)getContent()).getBytes("UTF-8").length));
			} else if(getContent() instanceof byte[]) {
				uc.setRequestProperty(URLDefs.CONTENTLENGTH,String.valueOf(((byte[])getContent()).length));
			}
		}
		
		// setDoOutput has to come before getOutputStream, because URLConnection rejects output
		// requests otherwise.
		if (  getContent()!=null || (getArgs()!=null && "POST".equalsIgnoreCase(getMethod()) ) ) {
			uc.setDoOutput(true);
			OutputStream os = uc.getOutputStream();
			if(getContent() !=null){
				if(getContent() instanceof String) {
					DataOutputStream dos = new DataOutputStream(uc.getOutputStream());
					dos.write(((String)getContent()).getBytes("UTF-8"));
					dos.flush();
					dos.close();
				} else if(getContent() instanceof byte[]) {
					os.write( (byte[])getContent() );
					os.flush();
					os.close();
				}
			}else if( getArgs()!=null && "POST".equalsIgnoreCase(getMethod()) ) {
				DataOutputStream dos = new DataOutputStream(uc.getOutputStream());
				dos.writeBytes(genParameterList(getArgs(),getMethod()));
				dos.flush();
				dos.close();
			}//end of else if() for check on the method type is whether "POST" or not
		}//end of if() for check on whether any argument or content is available or not
		uc_connect(uc);
	}//end of connect() method
	
	/**
	 * Get the inputStream of this URL connection
	 * @exception IOException 
	 * @return the inputStream
	 */
	public InputStream getInputStream() throws IOException{
		// This is valid only after connect(), since uc is null until then.
		return uc.getInputStream();
	}//end of getInputStream()
	
	/**
	 * 	Get the returned content type of this URL connection.
	 *  @return Content type of the connection. This does not mean that the connection is successful or not.
	 */
	public String getReturnContentType(){
		return uc.getContentType();
	}//end of getReturnContentType()
	
	/**
	 * get the URLConnection
	 * @return THe URl Connection
	 */
	public URLConnection getURLConnection(){
		return uc;
	}//end of getURLConnection()
	
	/**
	 * get the SetCookie value
	 * @return the SetCookie String
	 */
	public String getSetCookie(){
		// Call this after connect(). If the response repeats Set-Cookie, URLConnection returns
		// only the last value.
		return uc.getHeaderField(URLDefs.SET_COOKIE); 
	}//end of getSetCookie()
	
	/**
	 * get the Cookie Value from the cook String
	 * @param cookieString Cookie string used to extract the cookie value
	 * @return the part of the cookie string before the first ';'
	 */
	public static String getCookieValue(String cookieString){
		StringTokenizer sTok= new StringTokenizer(cookieString,";");
		return sTok.nextToken();
	}//end of getCookieValue()
	
	/**
	 * Helper method that determines what communication method (get or post) to use and then generates
	 * the http request, returning the result as an inputstream.
	 * @param strUrl   String that contains the base URL for the Server
	 * @param Parms    Vector containing the URLParm objects.
	 * @param strCookie The cookie string if present for use by this method
	 * @param strMethod Method type used by this method
	 * @return the InputStream got from the request
	 */
	public InputStream downloadInputStream(String strUrl, Vector Parms, String strCookie, String strMethod) throws MalformedURLException, IOException
	{
		if(strMethod.equals("POST")) {
			return postInputStream(strUrl,Parms,strCookie);
		} else if(strMethod.equals("GET")) {
			String url=null;
			url=formGetURL(strUrl,Parms,strMethod) ;
			return getInputStream(url,strCookie);
		} else
			throw new IOException("Method is set to "+strMethod+".  Method must equal either "+"GET"+" or "+"POST"+".\n");
	}//end of downloadInputStream()
	
	/**
	 * Helper method that determines what communication method (get or post) to use and then generates
	 * the http request, returning the result as a String.
	 * @param URLAddress String that contains the base URL for the Server
	 * @param Parms  Vector containing the URLParm objects.
	 * @param cookie The cookie string if present for use by this method
	 * @param method Method type used by this method
	 * @return the returned String got from the request
	 */
	public String downloadResponse(String URLAddress, Vector Parms, String cookie, String method) throws MalformedURLException, IOException
	{
		if(method.equals("POST")) {
			return postResponse(URLAddress,Parms,cookie);
		} else if(method.equals("GET")) {
			String url=null;
			url=formGetURL(URLAddress,Parms,method) ;
			return getResponse(url,cookie);
		} else
			throw new IOException("Method is set to "+method+".  Method must equal either "+"GET"+" or "+"POST"+".\n");
	}//end of downloadResponse()
	
	//Private URLConnector Helper Methods
	/**
	 * Helper method that inserts a URLParm vector into a base
	 * url string and generates a url used for http GET.
	 * @param strAddr String that contains the base URL for the Server
	 * @param vecArgs  Vector containing the URLParm objects.
	 * @param method The http method the parameters are sent with
	 */
	private String formGetURL(String strAddr, Vector vecArgs, String method){
	
		StringBuffer temp=new StringBuffer(strAddr);
		if( vecArgs != null && !vecArgs.isEmpty() ) {
			temp.append("?");
			temp.append( genParameterList(vecArgs,method) );
		}//end of if() for check on whether the argument is valid or not
		return temp.toString();
	}//end of formGetURL()
	
	/**
	 * Helper method that takes an vector of URLParm objects and
	 * generates a properly formatted http parameter list.
	 * @param vecArgs The Default Vector parameters going to the http request
	 * @param method The http method the parameters are sent with; only GET values are encoded
	 */
	private String genParameterList(Vector vecArgs, String method){
		boolean firstArg=true;
		Object obj=null;
		URLParm eParm=null;
		Enumeration enumVar=null;
		StringBuffer temp=new StringBuffer("");
	
		if( vecArgs != null ) {
			firstArg=true;
			 for(enumVar=vecArgs.elements(); enumVar.hasMoreElements(); ) {
			 	obj=enumVar.nextElement();
			 	// Every element must be a URLParm, or the whole list is rejected.
			 	if(!(obj instanceof URLParm)) throw new RuntimeException("Invalid type in parameter array need all URLParms");
			 	eParm=(URLParm)obj;
			 	if(!firstArg) temp.append( "&" );
			 temp.append( eParm.getName() );
				temp.append( "=" );
				if( eParm.getValue() != null && "GET".equalsIgnoreCase(method) ) {
					if(!(eParm.getValue() instanceof String))
						throw new RuntimeException("Can only have string values for post args");
						try{
							// The single-argument URLEncoder.encode uses the platform default
							// charset. Any exception leaves the value empty.
							temp.append( URLEncoder.encode((String)eParm.getValue()) );
						}catch(Exception e){}
				}else {
					if(eParm.getValue() instanceof String) {
				temp.append( (String)eParm.getValue());
			} else if(eParm.getValue() instanceof byte[]) {
			byte[] bytes=(byte[])eParm.getValue();
						for(int ct=0;ct<bytes.length;ct++)
							temp.append('%').append(Character.forDigit((bytes[ct]>>4)&0xF,16)).append(Character.forDigit(bytes[ct]&0xF,16));
					}//end of else if() for checking on whether the parameter is a byte or not
				}//end of else block for check on method type
			 	firstArg=false;
			 }//end of for loop for going through parameter list
		}//end of if() for check on the validity of the parameter list
		return temp.toString();
	}//end of genParameterList()

	/**
	 * Helper method used by the GET method to return the http response as a String.
	 * @param URL_Addr The string representation of the URL
	 * @param cookieString The String of property "Cookie"
	 * @exception IOException IOException is detected 
	 * @exception MalformedURLException URL string provided for CONSTRUCTING url is invalid
 	 */
	private String getResponse(String URL_Addr,String cookieString) throws IOException, MalformedURLException {
		String oneLine = null;
		StringBuffer totalSoFar = null;
		BufferedReader data = null;
	
		totalSoFar = new StringBuffer("");
		oneLine = new String("");
		InputStream is = getInputStream(URL_Addr,cookieString);
		try {
			data = new BufferedReader(new InputStreamReader(is));
			int ch;
			while((ch = data.read()) != -1)
				totalSoFar.append((char)ch);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		} finally {
			is.close();
		}
		return totalSoFar.toString();
	}//end of getResponse()
	
	/**
	 * Helper method used by Post() method to return the http response as a String.
	 * @param URL_Addr The string representation of the URL
	 * @param args	The Argsuments in the Vector 
	 * @param cookieString The String of property "Cookie"
	 * @exception IOException IOException is detected 
	 * @exception MalformedURLException URL string provided for CONSTRUCTING url is invalid 
	 */
	private String postResponse(String URL_Addr,Vector args,String cookieString) throws IOException, MalformedURLException {
		String oneLine = null;
		StringBuffer totalSoFar = null;
		BufferedReader data = null;
	
		totalSoFar = new StringBuffer("");
		oneLine = new String("");
		InputStream is = postInputStream(URL_Addr,args,cookieString);
		try {
			data = new BufferedReader(new InputStreamReader(is));
			int ch;
			while((ch = data.read()) != -1)
				totalSoFar.append((char)ch);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			System.out.println("URLConnector: Error: Cannot Read From URL.\n");
			throw ioe;
		} finally {
			is.close();
		}
		return totalSoFar.toString();
	}//end of postResponse()
	
	/**
	 * Helper method used by GET method to return the http response as an InputStream.
	 * @param URL_Addr The string representation of the URL
	 * @param cookieString The String of property "Cookie"
	 * @exception IOException IOException is detected 
	 * @exception MalformedURLException URL string provided for CONSTRUCTING url is invalid 
	 */
	private InputStream getInputStream(String URL_Addr,String cookieString) throws IOException, MalformedURLException {
		java.net.URL serverConnection = null;
		java.net.URLConnection uc = null;
		
		serverConnection = new java.net.URL(URL_Addr);
		uc = serverConnection.openConnection();
		if( cookieString != null ) {
			uc.setRequestProperty( URLDefs.COOKIE , cookieString );
		}//end of if loop for null checking on the cookieString
		uc_connect(uc);

		return uc.getInputStream();
	}//end of getInputStream()

	/**
	 * Helper method used by POST method to return the http response as an InputStream.
	 * @param URL_Addr The string representation of the URL
	 * @param args The arguments in the Vector
	 * @param cookieString The String of property "Cookie"
	 * @exception IOException IOException is detected 
	 * @exception MalformedURLException URL string provided for CONSTRUCTING url is invalid
	 */
	private InputStream postInputStream(String URL_Addr,Vector args,String cookieString) throws IOException, MalformedURLException {
		java.net.URL serverConnection = null;
		java.net.URLConnection uc = null;
		
		serverConnection = new java.net.URL(URL_Addr);
		uc = serverConnection.openConnection();
		if( cookieString != null ) {
			uc.setRequestProperty( URLDefs.COOKIE , cookieString );
		}//end of if loop for null checking of cookieString

		uc.setDoOutput(true);
		DataOutputStream out = new DataOutputStream(uc.getOutputStream());
		if( args != null )
			out.writeBytes( genParameterList(args,"POST") );
		out.flush();
		out.close();
		uc_connect(uc);
		return uc.getInputStream();
	}//end of postInputStream()
	
	/**
	 * This header info depends on Web Server Software
	 */
	private static void printResponseHeader(URLConnection uc){
		int index=1;
		boolean done=false;
		String strKey=null;
		String strField=null;
		
		System.out.println("Response Header");
		System.out.println("---------------");
		while(!done) {
			strKey=uc.getHeaderFieldKey(index);
			strField=uc.getHeaderField(index);
			if (strKey != null && strField != null){
				System.out.println(strKey+" ==> "+strField);
			}else {
				done=true;
			}//end of else block
			++index;
		}//end of while()
	
		System.out.println("");
	}//end of printResponseHeader()

	/**
	 * Prints Header Information to StdOut
	 */
	private static void printRequestHeaderString(URLConnection uc, String strHeader){
		String strField=uc.getRequestProperty(strHeader);
		
		if(strField!=null)
			System.out.println(strHeader + " ==> "+ strField);
	}//end of printRequestHeaderString()

	/**
	 * Prints Request Information to StdOut
	 */
	private static void printRequestHeader(URLConnection uc){
		System.out.println("Request Header");
		System.out.println("--------------");
		System.out.println("URL ==> "+ uc.getURL());
		printRequestHeaderString(uc,"accept");
		printRequestHeaderString(uc,"authorization");
		printRequestHeaderString(uc,"user-agent");
		printRequestHeaderString(uc,"referer");
		printRequestHeaderString(uc,"cookie");
		System.out.println("");
	}//end of printRequestHeader()
	
}

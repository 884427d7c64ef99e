/*
 * Concrete web view that creates the native view through a JNI method and queues page loads, from
 * a URL or an HTML string, onto a single background thread so callers return at once. Loads run
 * one at a time in submission order, and the worker thread ends after one idle second. Until
 * createNSView stores a nonzero handle, argument-free commands such as back, forward and stop are
 * dropped with a console message. Most other methods are hooks left empty for subclasses or thin
 * wrappers over the base class; restartForApplet relaunches this class in a new JVM from its own
 * jar.
 */
package org.dm.webkit;

import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WebKitJava extends DMWebKitView {
	
	/**
	 * Native view handle; 0 means not yet created.
	 */
	int nsObject = 0;
	public static WebKitJava webKitView;
	public Object notifyObject = new Object();
	/**
	 * One worker and an unbounded queue keep loads in order; allowCoreThreadTimeOut in the
	 * initializer lets the worker exit after one idle second.
	 */
	private final ThreadPoolExecutor loadQueue = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	{
		loadQueue.allowCoreThreadTimeOut(true);
	}
	
	/**
	 * Sends the load on the view's load thread, after any earlier load, so the caller does not
	 * wait for it. A null URL sends nothing.
	 */
	protected static class Loader extends Thread {
		String url;
		final WebKitJava owner;
		public Loader(WebKitJava o, String _url) {
			owner = o;
			url = _url;
		}
		public void run() {
			if (url == null) {
				return;
			}
			owner.sendMessage(loadURL, url);
		}
	}

	/**
	 * Same queued path as Loader for in-memory HTML; a null html sends nothing, while a null
	 * baseURL is passed through in the array.
	 */
	protected static class LoaderFromMemory extends Thread {
		String html, baseURL;
		final WebKitJava owner;
		public LoaderFromMemory(WebKitJava o, String _html, String _baseURL) {
			owner = o;
			html = _html;
			baseURL = _baseURL;
		}
		public void run() {
			if (html == null) {
				return;
			}
			owner.sendMessage(loadURLFromString, new String [] {html, baseURL});
		}
	}	

	public int createNSView() {
		nsObject = createNSView1();
		return nsObject;
	}
	
	public native int createNSView1();

	public void forward() {
		sendMessage(goForward);
	}
	
	public void back() {
		sendMessage(goBack);
	}
	
	public void stop() {
		sendMessage(stopLoading);
	}
	
	/**
	 * Only this argument-free form checks the handle; messages with arguments, such as loads and
	 * scripts, go straight to the base sendMessage.
	 */
	public void sendMessage(int messageID) {
		if (nsObject != 0) {
			super.sendMessage(messageID, null);
		} else {
			System.out.println(" NS OBJECT IS 0 ");
		}
	}	
	
	private void loadURL(URL url) {
		// The executor calls the loader's run on its own worker, so the Thread object is never
		// started by itself.
		Loader loader = new Loader(this, url.toExternalForm());
		loadQueue.execute(loader);
	}
	
	private void loadFromString(String html) {
		loadFromString(html, null);
	}

	private void loadFromString(String html, String baseURL) {
		LoaderFromMemory loader = new LoaderFromMemory(this, html, baseURL);
		loadQueue.execute(loader);
	}

	public void updateCursor() {
		sendMessage(updateCursor);
	}

	// UI Department	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean isFocusable() {
		return true;
	}

	public Dimension getMaximumSize() {
		// Short.MAX_VALUE, 32767, lets layouts stretch the view in both directions.
		return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
	}

	public Dimension getMinimumSize() {
		return new Dimension(160, 90);
	}

	/**
	 * 480x270 keeps the same 16:9 proportion as the 160x90 minimum.
	 */
	public Dimension getPreferredSize() {
		return new Dimension(480, 270);
	}

	public void finishURLLoading() {
		super.finishURLLoading();
	}
	
	public void startURLLoading(String url) {
		super.startURLLoading(url);
	}

	public void errorOccurred(String errorDesc, String urlString) {

	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Could be override 
	 * @param title of web view page.
	 */
	public void setURLTitle(String title) {
	}

	/**
	 * Could be override 
	 * @param buffer icon of web view page.
	 */
	public void setURLIcon(ByteBuffer buffer) {
	}
	
	/**
	 * Could be override 
	 * @param enable whether going back is possible.
	 */
	public void setBackButtonEnable(boolean enable) {
	}
	
	/**
	 * Could be override 
	 * @param enable whether going forward is possible.
	 */
	public void setForwardButtonEnable(boolean enable) {
	}

	public void mouseDidMoveOverElement(Object elementInfoObject) {
		super.mouseDidMoveOverElement(elementInfoObject);
		if (!(elementInfoObject instanceof WebKitElementInfo)) {
			return;
		}
	}
	
	static Class webKitJavaClass = null;

	/**
	 * Finds its own class file and, only if it was loaded from a local jar, launches a new JVM
	 * with that jar on the classpath and this class as main; returns true once the process is
	 * started, false on any other path or failure.
	 */
	protected static boolean restartForApplet() {
		boolean success = false;
		try {
			String protocol = "file:";
			StringBuffer suffixBuffer = new StringBuffer();
			suffixBuffer.append("/");
			Class c = webKitJavaClass;
			if (c == null) {
				try {
					String className = "org.dm.webkit.WebKitJava";
					c = Class.forName(className);
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				webKitJavaClass = c;
			}
			suffixBuffer.append(c.getName().replace('.', '/'));
			suffixBuffer.append(".class");

			c = webKitJavaClass;
			if (c == null) {
				try {
					String className = "org.dm.webkit.WebKitJava";
					c = Class.forName(className);
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				webKitJavaClass = c;
			}
			// For a class in a jar, getResource gives a jar URL whose path looks like
			// file:/dir/app.jar!/org/dm/webkit/WebKitJava.class; a path not starting with file:
			// means it was not loaded from a local jar.
			URL u = c.getResource(suffixBuffer.toString());
			String fileName = u.getPath();
			if (!fileName.startsWith(protocol)) {
				return success;
			}
			// Strip the entry part of the jar URL to get the jar file itself
			int idx = fileName.indexOf('!');
			if (idx < 0) {
				return success;
			}
			// Keeping the part before '!' and decoding it turns, e.g., file:/my%20dir/app.jar into
			// /my dir/app.jar.
			fileName = fileName.substring(0, idx);
			fileName = new URL(fileName).getPath();
			fileName = URLDecoder.decode(fileName, "UTF-8" );
			
			// Ok, now we create new webStartCommand
			String webStartCommand[] = new String[5];
			webStartCommand[0] = "java";
			webStartCommand[1] = "-Xbootclasspath/p:/Library/Java/Home/lib/jaws.jar:/Library/Java/Home/lib/netscape.jar:/Library/Java/Home/lib/ext/apple_provider.jar";
			webStartCommand[2] = "-cp";
			webStartCommand[3] = fileName;
			webStartCommand[4] = "org.dm.webkit.WebKitJava";

			System.out.println("before "+fileName);
			Runtime currentRuntime = Runtime.getRuntime();
			// The new process is started but not waited on, and its output is not read.
			currentRuntime.exec(webStartCommand);
			System.out.println("after");
			success = true;
		} catch(Throwable t) {
			System.out.println("restartForApplet Throwable "+t);
			success = false;
		}
		return success;
	}

	public Component asComponent() {
		return this;
	}

	public String getHTML() {
		// innerHTML excludes the html element's own tag, so the result omits the outer html tag.
		return runJS("document.getElementsByTagName('html')[0].innerHTML");
	}

	public String runJavaScript(String javascript) {
		return runJS(javascript);
	}

	public void setHTML(String html) {
		// Loads with a null base URL, queued behind any earlier load.
		loadFromString(html);
	}

	public void setURL(URL url) {
		loadURL(url);
	}

}

/*
 * Wraps a java.net.Socket behind named events: callers register a Callback per event name, and
 * connect and close report "connect" or "close" on success, or "error" with the caught exception.
 */
package net.brileria.mobiledesk;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

public class MxSocket {
	public static final String EVENT_CLOSE	 	= "close";
	public static final String EVENT_CONNECT 	= "connect";
    public static final String EVENT_ERROR 	 	= "error";
    public static final String EVENT_DATA 		= "data";
    
	private String _connectAddress 		 = null;
	private int _connectPort 		 	 = -1;
	/**
	 * Stays 0 unless setConnectTimeout is called first, and Socket.connect treats 0 as no limit.
	 */
	private int _connectTimeoutMillis	 = 0;
	private Socket _socket				 = null;
	private Thread _connectThread 		 = new ConnectThread()	;
	private Thread _writeThread 	  	 = new WriteThread();
	private Thread _readThread 		  	 = new ReadThread();
	private Hashtable _callbacks = new Hashtable();

	/**
	 * An inner class, so each instance is tied to an MxSocket and is made as socket.new Callback()
	 * { ... }.
	 */
	public abstract class Callback {
		 public abstract  void call(Object data);
	}
	
	private class ConnectThread extends Thread {
		@Override
		public void run() {
		}
	}
	private class WriteThread extends Thread {
		@Override
		public void run() {
			while (true) {
				
			}
		}
	}
	
	private class ReadThread extends Thread {
		@Override
		public void run() {
			while (true) {
			}
		}
	}
	
	public void connect(String address, int port, int connectTimeoutMillis) {
		_connectAddress = address;
		_connectPort = port;
		_socket = new Socket();
		try {
			_socket.connect(new InetSocketAddress(_connectAddress, _connectPort), _connectTimeoutMillis);
			_invokeCallback(EVENT_CONNECT, new Object());
		}
		catch (Exception e) {
			_invokeCallback(EVENT_ERROR, e);
		}
		
	}
	
	/**
	 * Seconds become milliseconds, e.g. 5 gives 5000; negative values leave the old timeout in
	 * place, and values above 2147483 overflow int.
	 */
	public void setConnectTimeout(int timeoutSeconds) {
		if (timeoutSeconds >= 0) {
			_connectTimeoutMillis = timeoutSeconds * 1000;
		}
	}
	
	public void write() {
	}
	public void close() {
		// Calling this before connect makes _socket.close() throw a NullPointerException, which is
		// caught and reported as an "error" event.
		try {
			_socket.close();
			_invokeCallback(EVENT_CLOSE, new Object());
		}
		catch (Exception e) {
			_invokeCallback(EVENT_ERROR, e);
		}
	}
	
	public void setCallback(String callbackName, Callback callback) {
		// Null names are ignored, a second callback under the same name replaces the first, and a
		// null callback makes Hashtable.put throw.
		if (callbackName != null) {
			_callbacks.put(callbackName, callback);
		}
	}
	
	private void _invokeCallback(String callbackName, Object data) {
		// Events without a registered callback are dropped; callbacks run on the thread that
		// called connect or close.
		Callback callback = (Callback)_callbacks.get(callbackName);
		if (callback != null) {
			callback.call(data);
		}
	}
	
}

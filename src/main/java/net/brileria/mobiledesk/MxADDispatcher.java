/*
 * Passes AD requests on to an MDispatcher and remembers the last positive request id given to
 * send, for getLastIdRequest to return.
 */
package net.brileria.mobiledesk;

public class MxADDispatcher {
	
	private MDispatcher _dispatcher = null;
	private int _idRequest = 0;

	public MxADDispatcher(MDispatcher dispatcher) {
		_dispatcher = dispatcher;
	}
	
	private MDispatcher getDispatcher() {
		return _dispatcher;
	}
	
	public int getLastIdRequest() {
		return _idRequest;		
	}
	
	public void send(int commandType, MIntBuffer javascript, int idRequest) {
		if (idRequest > 0) {
			_idRequest = idRequest;
		}
		_dispatcher.send(commandType, javascript);
	}
	
	public void send_C_Risp_id(int commandType, long idRequest, MIntBuffer javascript) {
		MIntBuffer buffer = new MIntBuffer();
		
		buffer.put(commandType);
		// The id's low 32 bits go out big-endian, one byte per int, after commandType: id
		// 0x01020304 gives 1, 2, 3, 4. The whole frame is then sent as command 126.
		buffer.put((int)((idRequest >> 24) & 0xFF));
		buffer.put((int)((idRequest >> 16) & 0xFF));
		buffer.put((int)((idRequest >> 8) & 0xFF));
		buffer.put((int)((idRequest >> 0) & 0xFF));

		for (int i=0; i<javascript.length(); i++) {
			buffer.put(javascript.get(i));
		}
		
		_dispatcher.send(126, buffer);
	}
}

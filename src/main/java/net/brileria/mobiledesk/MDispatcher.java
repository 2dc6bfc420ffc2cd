package net.brileria.mobiledesk;

import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Classe per l'invio dei dati dal client al server
 */
public class MDispatcher {
	/**
	 * Per-dispatcher running byte count used only for the log line in writeHeaderToLog.
	 */
	private int length = 0;
	private OutputStream printStream;
	private ExecutorService _executor = null;
	private final Object lock = new Object();

	/**
	 * Shared scratch buffer reused by sendMouse and sendKeyboard. Each call clears it first, which
	 * is why the asynchronous path in send copies it.
	 */
	private MIntBuffer body = new MIntBuffer();

	public MDispatcher(final OutputStream X_stream) {
		printStream = X_stream;
	}

	/**
	 * Invia sequenza tasto ALT.
	 * 
	 * @param key
	 *            Tasto (es. 'a')
	 */
	private void sendAltChar(final char key) {
		MIntBuffer buf = new MIntBuffer();
		int key2;
		if (Character.isUpperCase(key)) {
			// Upper and lower case map alike: 'A' or 'a' gives 201, 'F' gives 206.
			key2 = key - 'A' + 201;
		} else {
			key2 = key - 'a' + 201;
		}
		buf.put(0);
		buf.put(key2);
		send(12, buf);
	}

	/**
	 * Invia sequenza tasto Ctrl (i equivale a Tab)
	 * 
	 * @param key
	 *            Tasto (es. 'a')
	 */
	private void sendCtrlChar(final char key) {
		MIntBuffer buf = new MIntBuffer();
		int key2;
		if (Character.isUpperCase(key)) {
			// Same folding, counted from 1: 'G' gives 7 and 'I' gives 9, the Tab code.
			key2 = key - 'A' + 1;
		} else {
			key2 = key - 'a' + 1;
		}

		buf.put(key2);
		send(12, buf);
	}

	/**
	 * Invia la pressione del tasto sinistro del mouse.
	 * 
	 * @param x
	 *            Coordinata x
	 * @param y
	 *            Coordinata y
	 */
	private void sendLeftMouseDown(int x, int y) {
		sendMouse('S', x, y);

	}

	/**
	 * Invia il rilascio del tasto sinistro del mouse.
	 * 
	 * @param x
	 *            Coordinata x
	 * @param y
	 *            Coordinata y
	 */
	private void sendLeftMouseUp(int x, int y) {
		sendMouse('s', x, y);
	}

	/**
	 * Invia il comando mouse
	 * 
	 * @param commandType
	 *            Tipo di comando
	 * @param x
	 *            Coordinata x
	 * @param y
	 *            Coordinata y
	 */
	private void sendMouse(final char commandType, final int x, final int y) {
		body.delete();
		body.put(27);
		body.put('m');
		body.put(commandType);
		// Coordinates go as decimal text, row first. With x=10 and y=25 the body is 27 'm' cmd '2'
		// '5' ' ' '1' '0' 0.
		body.put(String.valueOf(y));
		body.put(' ');
		body.put(String.valueOf(x));
		body.put(0);
		send(12, body);
	}

	/**
	 * Scrive in out.
	 * 
	 * @param theByte
	 *            Dato da scrivere.
	 * @throws IOException
	 *             Errore di scrittura sullo stream.
	 */
	private void write(final int theByte) throws IOException {
		try {
			// OutputStream.write(int) keeps only the low 8 bits, so every buffer value goes out as
			// one byte.
			printStream.write(theByte);
		} catch (IOException e) {
			throw e;
		}
	}

	private void write(final MIntBuffer body) throws IOException {
		for (int i = 0; i < body.length(); i++) {
			write(body.get(i));
		}
	}

	// Scrive nel log informazioni sul pacchetto
	private int total = 0;
	private void writeHeaderToLog(final int requestType, final int length) {

		final int headerlength;
		if (length <= 255) {
			headerlength = 3;
		} else {
			headerlength = 4;
		}

		// Counts ESC, the type and one or two length bytes. A 10-byte body logs 13 and a 300-byte
		// body logs 304. The total keeps growing for the life of this dispatcher.
		total += headerlength + length;
		MGlobal.writeLog("[Write (" + (headerlength + length) + "/" + total
				+ " bytes)] " + requestType);
	}

	/**
	 * Invia un comando (intestazione e dati)
	 * 
	 * @param requestType
	 *            Tipo di comando
	 */
	public void _send(final int requestType, final MIntBuffer body) {
		// Scrive resto della trama

		synchronized (lock) {
			// Locking on the dispatcher's lock keeps a frame whole when the executor thread and a
			// caller write at the same time, or the stream is replaced.
			try {
				write(27);
				if (body.length() <= 255) {
					write(requestType); // Codice comando
					write(body.length());
				} else if (body.length() > 255
						&& body.length() <= 65535) {
					// The long form sets bit 7 of the request type and sends the length high byte
					// first, so 300 bytes go as 1, 44.
					write(requestType + 128);
					write(body.length() / 256);
					write(body.length() % 256);
				}
				write(body);
				printStream.flush(); // Per svuotare il buffer di uscita
				writeHeaderToLog(requestType, body.length());
			} catch (IOException e) {
				throw new RuntimeException("Errore in scrittura: "
						+ e.getMessage(), e);
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		MGlobal.writeLogInFinalize(this);

		super.finalize();
	}

	protected void releaseResources() {
		if (_executor != null) {
			_executor.shutdown();
			_executor = null;
		}
		synchronized (lock) {
			printStream = null;
		}
	}

	/**
	 * Calls from the main thread are always queued and never written inline.
	 */
	public void send(final int requestType, final MIntBuffer body2) {
		send(requestType, body2, false);
	}

	public void send(final int requestType, final MIntBuffer body2,
			final boolean noWait) {

		// Si accorge da solo se siamo nel thread principale o meno
		if ((Looper.getMainLooper().getThread() == Thread.currentThread())
				|| noWait) {

			// Invio asincrono: copia il buffer condiviso
			MIntBuffer body3 = body2;
			// Only the shared buffer is copied. Any other buffer is queued as is, so the caller
			// must not change it after sending.
			if (body3 == body) {
				body3 = new MIntBuffer();
				for (int i = 0; i < body2.length(); i++) {
					body3.put(body2.get(i));
				}
			}

			final MIntBuffer finalBody = body3;
			final int finalRequestType = requestType;

			Runnable run = new Runnable() {

				@Override
				public void run() {
					try {
						_send(finalRequestType, finalBody);
					} catch (RuntimeException e) {
						MGlobal.writeLogAlways("Eccezione send: "
								+ Log.getStackTraceString(e));
					}
				}
			};

			if (_executor == null) {
				// A single worker thread keeps queued frames in submission order.
				_executor = Executors.newSingleThreadExecutor();
			}
			// An exception thrown by _send on this path is logged by the worker and reaches no
			// caller.
			_executor.submit(run);

		} else {
			try {
				_send(requestType, body2);
			} catch (RuntimeException e) {
				MGlobal.writeLogAlways("Eccezione send: "
						+ Log.getStackTraceString(e));
				throw e;
			}

		}

	}

	public void sendAltA_AltF() {
		sendAltChar('A');
		sendAltChar('F');
	}

	public void sendAzzeraTastieraOk() {

		MIntBuffer buf = new MIntBuffer();
		buf.put(201);
		send(12, buf);
	}

	public void sendChiudiF1() {

		MIntBuffer buf = new MIntBuffer();
		buf.put(201);
		send(127, buf);
	}

	public void sendCtrlG() {
		sendCtrlChar('G');
	}

	/**
	 * Invia il tasto premuto al desk
	 * 
	 * @param key
	 *            Il tasto (es. 'a')
	 */
	public void sendKeyboard(int key) {

		body.delete();

		switch (key) {
		case 8:
			body.put(27);
			body.put('k');
			body.put(2);
			break;
		case 9:
			body.put(27);
			body.put('k');
			body.put(3);
			break;
		case 10:
		case 13:
			body.put(27);
			body.put('k');
			body.put(1);
			break;
		case 27:
			body.put(27);
			body.put('k');
			body.put(5);
			break;
		case 127:
			body.put(27);
			body.put('k');
			body.put(8);
			break;
		default:

			// 127 is taken by its own case before this range test.
			if (key >= 32 && key <= 255) {
				body.put(key);
			} else {
				// Codes below 32 other than 8, 9, 10, 13 and 27, and codes above 255, send the
				// same sequence as Enter.
				body.put(27);
				body.put('k');
				body.put(1);
			}

		}

		send(12, body);
	}

	/**
	 * Invia uno speciale comando tasto sinistro del mouse.
	 * 
	 * @param x
	 *            Coordinata x
	 * @param y
	 *            Coordinata y
	 */
	public void sendLeftMagicButton(int x, int y) {
		sendMouse('x', x, y);
	}

	/**
	 * Invia un click sinistro del mouse.
	 * 
	 * @param x
	 *            Coordinata x
	 * @param y
	 *            Coordinata y
	 */
	public void sendLeftMouse(int x, int y) {
		// Invia solo il rilascio del tasto
		sendLeftMouseUp(x, y);
	}

	public void sendNonBlocking(final int requestType, final MIntBuffer body2) {
		send(requestType, body2, true);
	}

	/**
	 * Invia uno speciale comando tasto destro del mouse.
	 * 
	 * @param x
	 *            Coordinata x
	 * @param y
	 *            Coordinata y
	 */
	public void sendRightMagicButton(int x, int y) {
		sendMouse('X', x, y);
	}

	public void setOutputStream(OutputStream X_OutputStream) {
		// Waits for a frame already being written to finish before the stream is replaced.
		synchronized (lock) {
			printStream = X_OutputStream;
		}
	}

}

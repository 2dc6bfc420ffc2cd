/*
 * Serves one HTTP request on port 8080: the constructor blocks in accept until a client connects,
 * reads the first request line, answers with a fixed HTML page and closes the listening socket.
 * sendHtmlFile builds the page, whose script draws a blue square on a canvas, and writes it after
 * the status line and headers; sendImageFile instead writes a PNG screenshot from
 * MGlobal.m_Canvas. Both use the same header layout with CRLF separators.
 */
package net.brileria.mobiledesk;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
* Classe usata per il server in ascolto per gestire gli screenshot
*/

public class MServer
{
    /**
     * HTTP uses CRLF line endings; an empty line made of this separator ends the headers.
     */
    private static final String LINE_SEP  = "\r\n";

    private static final int port = 8080;

    /** Costruttore */
    public MServer()
    {
        ServerSocket serverSocket = null;
        try 
        {
            serverSocket = new ServerSocket(port);

            MGlobal.writeLogAlways("Inizio ascolta su porta " + port);
            
            // Only one connection is accepted per constructed MServer; the calling thread waits
            // here until it arrives.
            Socket client      = serverSocket.accept();
            InputStream  in    = client.getInputStream();
            OutputStream out   = client.getOutputStream();
            int    read;
            // Bytes are appended one by one as chars until a newline or end of stream; the newline
            // is dropped but a preceding CR is kept, so the line ends up like "GET / HTTP/1.1\r".
            StringBuffer get = new StringBuffer();
            
            // Legge la prima riga della richiesta
            while ((read = in.read()) != '\n' && read != -1) 
            {    
                get.append((char) read);
            }
            
            // The reply is sent without inspecting the request, so every path gets the same page.
            sendHtmlFile(out);

            MGlobal.writeLogAlways(get.toString());
        } 
        catch (IOException e) 
        {
            MGlobal.writeLogAlways("Errore server: " + e);
        } 
        finally
        {
            // The listening socket is closed whether the exchange succeeded or failed, freeing the
            // port after the single request.
            if (serverSocket != null)
            {
                try
                {
                    serverSocket.close();
                }
                catch (IOException e)
                {
                    MGlobal.writeLogAlways("Errore chiusura server: " + e);
                }
            }
        }
    }

    /**
    * Invia un esempio di HTML
    *
    * @param client Stream di output verso il client.
    */
    public void sendHtmlFile(OutputStream client)
    {
    	BufferedWriter out = new BufferedWriter(new OutputStreamWriter(client));
    	
    	// The single quotes are turned into double quotes after assembly, so
    	// getElementById('canvas') becomes getElementById("canvas"); the replacement leaves the
    	// length unchanged.
    	String response =
			new StringBuffer()
		    	.append("<html><head>")
				.append("<script type=\"application/javascript\">")
				.append("function draw(){")
				.append("var canvas = document.getElementById('canvas');")
				.append("var ctx = canvas.getContext('2d');")
				.append("if (ctx)")
				.append("{")
				.append("ctx.fillStyle = 'rgb(0, 0, 255)';")
				.append("ctx.fillRect(0, 0, 50, 50);")
				.append("}}")
		    	.append("</script>")
		    	.append("</head>")
		    	.append("<body onload=\"draw();\">")
		    	.append("<canvas id=\"canvas\" style=\"border:1px solid #FF0000;\"></canvas>")
		    	.append("</body></html>")
		    	
		    	.toString()
		    	
		    	// Sostituisce gli apici singoli con i doppi
     	        .replace("'", "\"")
		    	;
    	
        String send = "HTTP/1.1 200 OK" + LINE_SEP;
        send += "Connection: close" + LINE_SEP;
        send += "Content-Type: text/html" + LINE_SEP;
        // Content-Length is the character count of the page; every character in it is ASCII, so
        // this matches the byte count in ASCII-compatible encodings.
        send += "Content-Length: " + response.length() + LINE_SEP;
        send += LINE_SEP;
        send += response;
        
        try
        {
            for (int index = 0; index < send.length(); index++) 
            {
            	// Each character is flushed separately, reaching the socket at once; closing the
            	// writer afterwards also closes the client stream beneath it.
            	out.write(send.charAt(index));
            	out.flush();
            }
            
            out.close();
        } 
        catch (IOException e) 
        {
            MGlobal.writeLogAlways("Errore invio pagina: " + e);
            try
            {
                out.close();
            }
            catch (IOException ce)
            {
                MGlobal.writeLogAlways("Errore chiusura stream: " + ce);
            }
        }
    }
    
    /**
     * Invia via stream uno screenshot in formato PNG.
     *
     * @param client Stream di output verso il client.
     */
    public void sendImageFile(OutputStream client)
    {
    	long fileLength;
    	int  index;
    	
    	DataOutputStream fileOut = new DataOutputStream(client);

        String send = "HTTP/1.1 200 OK" + LINE_SEP;
        send += "Connection: close" + LINE_SEP;
        send += "Content-Type: image/png" + LINE_SEP;
        
        // takeScreenshot is called twice: this first call writes to fileOut with true and its
        // return value becomes Content-Length; the second, with false, writes to the client after
        // the headers.
        fileLength = MGlobal.m_Canvas.takeScreenshot(fileOut, true);
        send += "Content-Length: " + fileLength + LINE_SEP;
        
        send += LINE_SEP;
        
        try
        {
            for (index = 0; index < send.length(); index++) 
            {
		        // Headers go straight to the raw stream; write(int) sends the low byte of each
		        // char, which for these ASCII characters is the character itself.
		        client.write(send.charAt(index));
            }
            
            MGlobal.m_Canvas.takeScreenshot(client, false);

            fileOut.flush();
            fileOut.close();
            client.flush();
            client.close();
        } 
        catch (IOException e) 
        {
        }
    }
}

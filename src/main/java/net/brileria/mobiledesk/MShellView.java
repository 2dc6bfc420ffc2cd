/*
 * Provides an on-screen command runner: a vertical layout with a command field, an Esegui button
 * and a scrollable multi-line output field. Pressing the button destroys any process still
 * referenced from the previous run, then starts a background thread that executes the field's text
 * with Runtime.exec. Output is streamed back to the views through MGlobal.application.invokeLater.
 * The process field is shared between the click handler on the UI thread and the worker thread
 * that assigns it.
 */
package net.brileria.mobiledesk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MShellView extends LinearLayout {
	private TextView labelCommand, labelOutput;
	private EditText fieldCommand, fieldOutput;
	private Button buttonExec;
	private Process process;
	
	public MShellView(Context context) {
		super(context);
		
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setOrientation(LinearLayout.VERTICAL);

        this.labelCommand = new TextView(context);
        this.labelCommand.setText("Comando");
        
        this.fieldCommand = new EditText(context);
        this.fieldCommand.setSingleLine(true);
        
		this.buttonExec = new Button(context);
		this.buttonExec.setText("Esegui");
		this.buttonExec.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		this.labelOutput = new TextView(context);
        this.labelOutput.setText("Output");

        this.fieldOutput = new EditText(context);
        this.fieldOutput.setSingleLine(false);
        
        addView(this.labelCommand);
        addView(this.fieldCommand);
        addView(this.buttonExec);
        addView(this.labelOutput);
        
        ScrollView scroll = new ScrollView(context);
        scroll.addView(fieldOutput);
        // Weight 1 with MATCH_PARENT height makes the scroll view take the vertical space left
        // after the label, field and button. The params object is changed in place before addView,
        // so the weight takes effect.
        scroll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutParams params = (LayoutParams)scroll.getLayoutParams();
        params.weight = 1;
        
        addView(scroll);
                
    	this.buttonExec.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Stops the previous run before starting another, so an earlier command does not
				// keep running alongside the new one.
				if (MShellView.this.process!=null)
					MShellView.this.process.destroy();
				// The command text is read inside the worker thread, and execution and the
				// blocking reads happen there too. View updates go through updateText.
				new Thread() {
					public void run() {
						String command = MShellView.this.fieldCommand.getText().toString();
						MShellView.this.execCommand(command, MShellView.this.fieldOutput);
					}
				}.start();
			}
		});
	}

	/**
	 * Runtime.exec(String) splits the command on whitespace and runs it directly, without a shell,
	 * so pipes and redirections arrive as plain arguments. Each stdout line re-sends the whole
	 * text gathered so far, with lines joined by newlines. Any exception ends the run quietly,
	 * leaving the output field as it was last updated. The returned text joins both streams with a
	 * newline.
	 */
	private String execCommand(String command, EditText out) {
    	StringBuffer stdout = new StringBuffer();
    	StringBuffer stderr = new StringBuffer();
		try {
	        process = Runtime.getRuntime().exec(command);
	        BufferedReader bro = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        // stderr is collected meanwhile, so that a full error pipe cannot stop the command.
	        final InputStream errorStream = process.getErrorStream();
	        final ByteArrayOutputStream errors = new ByteArrayOutputStream();
	        // Reads raw bytes in 4096-byte chunks until end of stream. An IOException ends the
	        // loop, keeping whatever was gathered so far.
	        Thread errorReader = new Thread() {
	        	public void run() {
	        		byte[] b = new byte[4096];
	        		try {
	        			for (int n; (n = errorStream.read(b)) != -1; )
	        				errors.write(b, 0, n);
	        		} catch (IOException e) {
	        		}
	        	}
	        };
	        errorReader.start();
			String linea;
			int i = 0;
			while ((linea = bro.readLine()) != null) {
				if (i != 0)
					stdout.append("\n");
				stdout.append(linea);
				updateText(out, stdout);
				i++;
			}
			// stderr is shown only after stdout reaches end of stream. Its text replaces the
			// displayed stdout rather than being appended.
			errorReader.join();
			BufferedReader bre = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(errors.toByteArray())));
			int j = 0;
			while ((linea = bre.readLine()) != null) {
				if (j != 0)
					stderr.append("\n");
				stderr.append(linea);
				updateText(out, stderr);
				j++;
			}
			// Called only after both streams are drained, so the wait cannot be held up by an
			// unread pipe.
			process.waitFor();
		} catch (Exception e) {
		}
		return stdout.toString() + "\n" + stderr.toString();
	}

	/**
	 * Posts the change to run later on the UI side. The runnable reads the buffer when it runs,
	 * not when it is posted, so text appended in between can appear early and several posts may
	 * show the same text.
	 */
	private void updateText(final EditText out, final StringBuffer s) {
    	MGlobal.application.invokeLater(new Runnable () {
			public void run() {
				if (out != null)
					out.setText(s.toString());
			}
        });		
	}
}

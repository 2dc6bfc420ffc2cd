/*
 * Handles the options menu by matching the clicked item's title against fixed strings and running
 * the matching action. Actions toggle checkable settings into MDefine flags and the MxDesk ini
 * section, open the log or ini file as plain text, start the server thread, or call MCanvas
 * helpers. The constructor records the Log, IME and auto-keyboard values; the Log value decides
 * when a toggle offers to clear the log. Every branch returns true, so each click is reported as
 * handled, including titles no branch matches.
 */
package net.brileria.mobiledesk;

import android.view.MenuItem;

class MCanvasOptionsMenuListener
    implements android.view.MenuItem.OnMenuItemClickListener
{

    /**
     * Log state recorded at construction; the clear-log prompt is offered only when a new state
     * differs from it.
     */
    private final boolean oldValueDebug;
    private final boolean oldValueIME;
    private final boolean oldValueIME_ON_START_INPUTCAMPO;

    public boolean onMenuItemClick(MenuItem menuitem)
    {
        if(menuitem.getTitle().equals("Log"))
        {
            // The check mark is flipped by hand before being read, so isChecked below gives the
            // new setting.
            if(menuitem.isChecked())
                menuitem.setChecked(false);
            else
                menuitem.setChecked(true);
            boolean flag = menuitem.isChecked();
            // The comparison is against the constructor value, not the previous click: created
            // off, the first click (on) asks, and a second click (off) does not.
            if(oldValueDebug != flag)
                try
                {
                    // The prompt appears only if the log has content; any exception here is
                    // swallowed, so the flag is still saved below.
                    if(MGlobal.isLogFileNotEmpty())
                        MGlobal.application.showConfirmDialogInUiThread("Richiesta cancellazione log", "Eseguire la cancellazione del log?", new MCanvasLogTruncation(this));
                }
                catch(Exception exception) { }
            // The flag is stored as the string 1 or 0 under MxDesk/Log.
            MDefine.DEBUG = flag;
            if(MDefine.DEBUG)
                MConfigurationFile.putIniString(MGlobal.INIFILE, "MxDesk", "Log", "1");
            else
                MConfigurationFile.putIniString(MGlobal.INIFILE, "MxDesk", "Log", "0");
            return true;
        }
        if(menuitem.getTitle().equals("Visualizza log"))
        {
            try
            {
                // Failures are written with writeLogAlways and reported in an alert that holds the
                // message and the exception class; the item still counts as handled.
                MParser.execFile(MGlobal.LOGFILE, true, "text/plain", false, false);
                return true;
            }
            catch(Exception exception1)
            {
                MGlobal.writeLogAlways(exception1);
                String s = (new StringBuilder("Errore Visualizza log\n\n")).append(exception1.getMessage()).append(" (").append(exception1.getClass()).append(")").toString();
                MobileDeskApp.showAlert("Visualizza log", s, false, true, false);
                return true;
            }
        }
        if(menuitem.getTitle().equals("Visualizza ini"))
        {
            try
            {
                MParser.execFile(MGlobal.INIFILE, true, "text/plain", false, false);
                return true;
            }
            catch(Exception exception2)
            {
                MGlobal.writeLogAlways(exception2);
                String s1 = (new StringBuilder("Errore Visualizza ini\n\n")).append(exception2.getMessage()).append(" (").append(exception2.getClass()).append(")").toString();
                MobileDeskApp.showAlert("Visualizza ini", s1, false, true, false);
                return true;
            }
        }
        // The server is built on a new thread, so this callback returns at once; a failure to
        // start the thread is ignored.
        if(menuitem.getTitle().equals("Avvia server"))
        {
            try
            {
                (new MCanvasServerThread(this)).start();
            }
            catch(Exception exception3) { }
            return true;
        }
        if(menuitem.getTitle().equals("Informazioni"))
        {
            MCanvas.showInfo();
            return true;
        }
        if(menuitem.getTitle().equals("Gestione avanzata input"))
        {
            if(menuitem.isChecked())
                menuitem.setChecked(false);
            else
                menuitem.setChecked(true);
            boolean flag1 = menuitem.isChecked();
            // Saved as 1 or 0 under MxDesk/IME, with no comparison against the constructor value.
            MDefine.IME = flag1;
            if(MDefine.IME)
                MConfigurationFile.putIniString(MGlobal.INIFILE, "MxDesk", "IME", "1");
            else
                MConfigurationFile.putIniString(MGlobal.INIFILE, "MxDesk", "IME", "0");
            // The keyboard is restarted on every toggle when a canvas exists, so it always follows
            // the saved value.
            if(MScreen.getCanvas() != null)
                MScreen.getCanvas().restartVirtualKeyboard();
            return true;
        }
        if(menuitem.getTitle().equals("Apertura automatica tastiera"))
        {
            if(menuitem.isChecked())
                menuitem.setChecked(false);
            else
                menuitem.setChecked(true);
            boolean flag2 = menuitem.isChecked();
            // This setting is only saved; unlike the input-handling toggle, it does not restart
            // the keyboard.
            MDefine.IME_ON_START_INPUTCAMPO = flag2;
            if(MDefine.IME_ON_START_INPUTCAMPO)
                MConfigurationFile.putIniString(MGlobal.INIFILE, "MxDesk", "IME_ON_START_INPUTCAMPO", "1");
            else
                MConfigurationFile.putIniString(MGlobal.INIFILE, "MxDesk", "IME_ON_START_INPUTCAMPO", "0");
            return true;
        }
        if(menuitem.getTitle().equals("Console"))
        {
            MCanvas.showConsole();
            return true;
        }
        if(menuitem.getTitle().equals("Visualizza video"))
        {
            MCanvas.showVideo();
            return true;
        }
        if(menuitem.getTitle().equals("Visualizza manuale"))
        {
            MCanvas.showManual();
            return true;
        }
        if(menuitem.getTitle().equals("Connessione proxy"))
        {
            MCanvas.connectProxy();
            return true;
        }
        if(menuitem.getTitle().equals("Chiamate grafiche"))
        {
            MCanvas.traceDrawCalls();
            return true;
        }
        if(menuitem.getTitle().equals("Acquisisci immagine"))
        {
            MCanvas.acquireImageFile();
            return true;
        }
        if(menuitem.getTitle().equals("Acquisisci file"))
        {
            MCanvas.acquireGenericFile();
            return true;
        }
        if(menuitem.getTitle().equals("Acquisisci contatto"))
        {
            MCanvas.acquireContactFile();
            return true;
        }
        if(menuitem.getTitle().equals("Visualizza gestori immagini"))
        {
            MCanvas.showImageContainer();
            return true;
        }
        if(menuitem.getTitle().equals("Invia notifica"))
        {
            MCanvas.sendNotification();
            return true;
        }
        // This title and any title not matched above are consumed without any action.
        if(menuitem.getTitle().equals("Interfaccia grafica"))
            return true;
        else
            return true;
    }

    /**
     * The three flags are kept, in order, as the Log, IME and auto-keyboard values to compare
     * against.
     */
    MCanvasOptionsMenuListener(boolean flag, boolean flag1, boolean flag2)
    {
        super();
        oldValueDebug = flag;
        oldValueIME = flag1;
        oldValueIME_ON_START_INPUTCAMPO = flag2;
    }

}

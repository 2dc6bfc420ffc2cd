/*
 * Represents one client session and keeps its identity in the configuration file. Each token owns
 * a section named PREFIX plus the token, holding keys for terminal, menu, user, function,
 * suspension, creation date, last-use date and interface type. Static helpers list, read and
 * delete those sections by token. Instance write methods update both the in-memory field and the
 * section, and do nothing until setToken has given the session a token. The session also carries
 * the connection socket, an optional SSL socket and the server name, OS and version, which
 * getSystemInfo folds into a readable report.
 */
package net.brileria.mobiledesk;

import android.os.Build;

import java.net.Socket;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

public class MSession 
{
  /**
   * Section names are PREFIX followed by the token, and getTokens relies on this prefix to tell
   * session sections apart from any others in the file.
   */
  private static final String PREFIX = "Sessione_";

  private static final String INI__KEY_UTENTE = "Utente";
  private static final String INI_KEY_TERMINALE = "Terminale";
  private static final String INI_KEY_MENU = "Menu";
  private static final String INI_KEY_FUNZIONE = "Funzione";
  private static final String INI_KEY_SOSPENSIONE = "Sospensione";
  private static final String INI_KEY_DATACREAZIONE = "DataCreazione";
  private static final String INI_KEY_DATAULTIMOUSO = "DataUltimoUso";
  private static final String INI_KEY_TIPOINTERFACCIA = "TipoInterfaccia";
  
  /**
   * Plain socket used for address lookups. It is null after the no-argument constructor, in which
   * case both address getters fall back to loopback.
   */
  private Socket socket;
  /**
   * Set separately through setSSLSocket. Whether it is present alone decides isSSLSocket and
   * whether getSSLSocketInfo returns anything.
   */
  private SSLSocket sslSocket;

  /**
   * Null until setToken is called. Every write method and the instance deleteToken check it and
   * skip the file while it is null.
   */
  private String token;
  private String serverName, serverOS, serverVersion;

  private String terminale = null, menu = null;
  private String utente = null, funzione = null, sospensione = null;
  private String creationDate = null, lastUseDate = null;
  private String interfaceType = null;  // "T" se MGlobal.gonzales, altrimenti "0"
  
  public MSession() {
    socket = null;
    sslSocket = null;
  }
  public MSession(Socket socket) {
    this.socket = socket;
    sslSocket = null;
  }
  /**
   * Removes the whole section for the given token, including the dates and interface type, not
   * just the identifier keys.
   */
  public static void deleteToken(String token) {
    MGlobal.writeLog("Cancellazione gettone: "+token);
    MConfigurationFile.deleteSection(MGlobal.INIFILE, PREFIX+token);
  }
  /**
   * Builds day-month-year:hour-minute-second from local time without zero padding. Calendar.MONTH
   * counts from zero, hence the +1, so the first month prints as 1, and a minute value of 7 prints
   * as 7, not 07.
   */
  public static String getDate()
  {
    Calendar calendar = new GregorianCalendar();
    int giorno = calendar.get(Calendar.DAY_OF_MONTH);
    int mese = calendar.get(Calendar.MONTH)+1;
    int anno = calendar.get(Calendar.YEAR);
    int ore = calendar.get(Calendar.HOUR_OF_DAY);
    int minuti = calendar.get(Calendar.MINUTE);
    int secondi = calendar.get(Calendar.SECOND);
    
    return ""+giorno+"-"+mese+"-"+anno+":"+ore+"-"+minuti+"-"+secondi;
  }
  public static String getGestName() {
    int identita = MGlobal.identita_specialistica;
    
      return "Acmesoft";
  }
  /**
   * Rebuilds a session from its section. Missing keys come back null, and setIdentifier leaves
   * those fields null. The returned session has no token and no socket, so its write methods do
   * nothing until setToken is called.
   */
  public static MSession getSessionFromToken(String token) {
    MSession ret = new MSession();
    String iniFile = MGlobal.INIFILE;
    String section = PREFIX+token;
    
    String utente = MConfigurationFile.getIniString(iniFile, section, INI__KEY_UTENTE, null);
    
    ret.setIdentifier(
        MConfigurationFile.getIniString(iniFile, section, INI_KEY_TERMINALE, null),
        MConfigurationFile.getIniString(iniFile, section, INI_KEY_MENU, null),
        utente,
        MConfigurationFile.getIniString(iniFile, section, INI_KEY_FUNZIONE, null),
        MConfigurationFile.getIniString(iniFile, section, INI_KEY_SOSPENSIONE, null)
        );

    return ret;
  }
  /**
   * Unlike getSessionFromToken, a missing key here yields "0" rather than null.
   */
  public static String getSospensioneForToken(String token) {
    String ret = MConfigurationFile.getIniString(
        MGlobal.INIFILE, PREFIX+token, INI_KEY_SOSPENSIONE, "0");
    return ret;
  }
  /**
   * Assembles a multi-line text for display. Package build details are optional: any exception
   * while reading them is dropped and the text simply lacks that part. Server, command and
   * connection lines are added only when a session is passed, and the remote line pairs the peer
   * address with MGlobal.port rather than the socket's own port.
   */
  public static String getSystemInfo(MSession currSession) {
    StringBuffer sb = new StringBuffer();
    sb.append( " "+getGestName()+ " (c) Acmesoft s.p.a. \n http://www.acmesoft.example ");
    
	String ver = "\n \n Versione MobileDesk: "+MGlobal.normalizzaVersione(MGlobal.VERSIONE_MEXAL_INTERNA, true)+" ";
	ver += "(Build: ";
	ver += MGlobal.getActivity().getVersionCodeWithBuildString(".");
	try {
		String ver2 = MGlobal.getApplicationInfoBuildToString(MGlobal.getActivity().getPackageName());
		ver += " "+ver2;
	} catch (Exception e) {
	}
	ver+=") ";
 	sb.append(ver);

    sb.append("\n \n Compatibilità: ");
    sb.append("\n [MxServer="+"     10100".trim()+"] "); 
    sb.append("\n [Gestionale="+"     84200".trim()+"] ");
    
    String os = "Android "+Build.VERSION.RELEASE;
    sb.append("\n \n Sistema Operativo (client): "+ os+" ");
    sb.append("");
    sb.append("\n (versione: "+System.getProperty("os.version")+") ");
    if (currSession != null)
    {
      sb.append("\n \n Versione MxServer: "+currSession.serverName+
          " "+currSession.serverOS+" "+MGlobal.normalizzaVersione(currSession.serverVersion, true) + " ");
      sb.append("\n Applicazione eseguita: "+MGlobal.command+" ");
      sb.append("\n \n Connessione: "+MGlobal.server+":"+MGlobal.port+" ");
      sb.append("\n Controparte: "+currSession.getRemoteAddress()+":"+MGlobal.port+" ");
    }
    
    return sb.toString();
  }
  /**
   * Works in two passes: first it collects the indexes of sections starting with PREFIX, then it
   * strips the prefix, so section PREFIX+"42" yields token "42". Order follows getSections, and a
   * file with no session sections gives an empty array.
   */
  public static String[] getTokens() {
    String[] sections = MConfigurationFile.getSections(MGlobal.INIFILE);
    Vector vec = new Vector(sections.length);
    for(int i = 0; i < sections.length; i++) {
      if (sections[i].startsWith(PREFIX))
        vec.addElement(new Integer(i));
    }
    
    String[] tk = new String[vec.size()];
    for(int i = 0; i < tk.length; i++) {
      int j = ((Integer)vec.elementAt(i)).intValue();
      tk[i] = sections[j].substring(PREFIX.length());
    }
    return tk;
  }
  /**
   * Instance form of deleteToken. A session without a token leaves the file untouched, and in
   * every case the in-memory fields and the token itself stay as they are.
   */
  public void deleteToken() {
    if (this.token != null) {
      MGlobal.writeLog("Cancellazione gettone corrente: "+this.token);
      MConfigurationFile.deleteSection(MGlobal.INIFILE, PREFIX+this.token);
    }
  }
  protected void finalize() throws Throwable {
    MGlobal.writeLogInFinalize(this);
    super.finalize();
  }
  public String getLocalAddress() {
    String ret = "127.0.0.1";
    try {
      ret = getSocket().getLocalAddress().getHostAddress();
    } catch (Exception e) {
    }
    
    return ret;
  }
  public String getMenu() {
    return menu;
  }
  /**
   * Same fallback as getLocalAddress, but reads the peer address instead of the local one.
   */
  public String getRemoteAddress() {
    String ret = "127.0.0.1";
    try {
      ret = getSocket().getInetAddress().getHostAddress();
    } catch (Exception e) {
    }
    
    return ret;
  }
  public String getSSLSocketInfo() {
    return sslSocket!=null ? MGlobal.m_Parser.getSSLSocketInfo(sslSocket) : null;
  }
  public String getServerName() {
    return serverName;
  }
  public String getServerOS() {
    return serverOS;
  }
  public String getServerVersion() {
    return serverVersion;
  }
  public Socket getSocket() {
    return socket;
  }
  public String getSystemInfo() {
    return getSystemInfo(this);
  }
  public String getTerminale() {
    return terminale;
  }
  public String getToken() {
    return token;
  }
  public String getUtente() {
    return utente;
  }
  public boolean isSSLSocket() {
    return sslSocket != null;
  }
  public void setCreationDate(String d) {
    creationDate = d;
  }
  /**
   * Merges rather than replaces: each null argument keeps the current value, so a caller can
   * update one field by passing null for the rest. Nothing is written to the file here.
   */
  public void setIdentifier(String terminale, String menu, String utente, 
      String funzione, String sospensione) {
    if (terminale != null)
      this.terminale = terminale;
    if (menu != null)
        this.menu = menu;
    if (utente != null)
      this.utente = utente;
    if (funzione != null)
        this.funzione = funzione;
    if (sospensione != null)
        this.sospensione = sospensione;
  }
  public void setInterfaceType(String ift) {
    interfaceType = ift;
  }
  public void setLastUseDate(String d) {
    lastUseDate = d;
  }
  public void setSSLSocket(SSLSocket sock) {
    sslSocket = sock;
  }
  public void setServerName(String s) {
    serverName = s;
  }
  public void setServerOS(String s) {
    serverOS = s;
  }
  public void setServerVersion(String s) {
    serverVersion = s;
  }
  public void setToken(String t) {
    token = t;
  }
  /**
   * Stamps the current getDate value on both the field and the section. Without a token this does
   * nothing.
   */
  public void writeCreationDate() {
    if (token != null) {
      String d = getDate();
      setCreationDate(d);
      MConfigurationFile.putIniString(
          MGlobal.INIFILE, PREFIX+token, INI_KEY_DATACREAZIONE, d);
    }
  }
  /**
   * Without a token it returns before touching either memory or the file. Otherwise each non-null
   * argument updates its field through setIdentifier and its key in the section, while null
   * arguments leave both the field and the stored key unchanged.
   */
  public void writeIdentifier(String terminale, String menu, String utente, 
      String funzione, String sospensione) {
    if (token == null)
      return;
    
    setIdentifier(terminale, menu, utente, funzione, sospensione);
    
    String iniFile = MGlobal.INIFILE;
    String section = PREFIX+token;
    
    if (terminale != null)
      MConfigurationFile.putIniString(iniFile, section, INI_KEY_TERMINALE, terminale);
    if (menu != null)
      MConfigurationFile.putIniString(iniFile, section, INI_KEY_MENU, menu);
    if (utente != null)
      MConfigurationFile.putIniString(iniFile, section, INI__KEY_UTENTE, utente);
    if (funzione != null)
      MConfigurationFile.putIniString(iniFile, section, INI_KEY_FUNZIONE, funzione);
    if (sospensione != null)
      MConfigurationFile.putIniString(iniFile, section, INI_KEY_SOSPENSIONE, sospensione);
  }
  /**
   * Reads MGlobal.gonzales at call time, so it records the mode in effect when called, not when
   * the session was created.
   */
  public void writeInterfaceType() {
    if (token != null) {
      String ift = MGlobal.gonzales ? "T" : "0";
      setInterfaceType(ift);
      MConfigurationFile.putIniString(
          MGlobal.INIFILE, PREFIX+token, INI_KEY_TIPOINTERFACCIA, ift);
    }
  }
  /**
   * Follows the same pattern as writeCreationDate but for the last-use key. Each call overwrites
   * the previous stamp.
   */
  public void writeLastUseDate() {
    if (token != null) {
      String d = getDate();
      setLastUseDate(d);
      MConfigurationFile.putIniString(
          MGlobal.INIFILE, PREFIX+token, INI_KEY_DATAULTIMOUSO, d);
    }
  }
}

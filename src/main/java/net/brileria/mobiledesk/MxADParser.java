/*
 * Turns server commands read through MParser into calls on a single MxAD instance, and sends
 * replies through an MxADDispatcher. _d_C_Rich_id reads a small header, then dispatches on the
 * command: 21 creates and starts the AD, 25 passes it start parameters, 23 destroys it, and 22
 * carries AD commands. Some AD commands are unnumbered requests (prefix "00000"); the others are
 * replies to an earlier request whose sub-command drives the grid sequence: categories (2), grid
 * header (4), rows (5), totals (6). Grid size, column lists and the row counter are fields shared
 * across calls, so sub-command 4 must arrive before 5, which must arrive before 6. Every read
 * helper also adds to a running byte count.
 */
package net.brileria.mobiledesk;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-connection AD state: getAD throws until command 21 has created an instance, and again
 * after command 23 clears it.
 */
public class MxADParser {
  
  /**
   * Set by startAD and cleared by closeAD; existsAD tests it and getAD refuses to return it while
   * null.
   */
  private MxAD _ad            = null;
  /**
   * category, command and length keep the header of the last dispatched command; length sets how
   * many bytes command 22 reads.
   */
  private int category;
  private int command;
  private int length;
  
  private MParser _parser      = null;
  
  private MDispatcher  _dispatcher  = null;

  private MxADDispatcher _adDispatcher = null;
  
  private double      _totalProcess = 0;
  
  private ArrayList   _categories = null; //ArrayList di [String nomeCategoria, array di nomi valori possibili per la categoria]
  
  /**
   * Grid row count from the "Righe" field of sub-command 4; -1 until one has been parsed.
   */
  private int         _rows         = -1;
  
  /**
   * Grid column count from the "Colonne" field of sub-command 4; -1 until then.
   */
  private int         _columns      = -1;
  
  /**
   * Row index returned by the last fillGrid call; executeSubCommand4 resets it to -1 so the first
   * row-data command writes row 0.
   */
  private int _arrayRowNumber = -1;
  
  private ArrayList   _columnTypes = null;
  
  private ArrayList   _columnNames = null;
  
  private ArrayList   _columnFormulas = null;
  
  private ArrayList   _subTotalTypes  = null;
    
  /**
   * Upper bound on the row count reported to AD; at Integer.MAX_VALUE the reported count is simply
   * _rows.
   */
  private int _MAX_ARRAY_ROW_NUMBER = Integer.MAX_VALUE;

  /**
   * Counts rows closed by SOH plus a trailing unterminated row in fillGrid; executeSubCommand4
   * zeroes it at the start of each grid.
   */
  private int _rowsFilled = 0;
  
  /**
   * Running total of bytes consumed through the read helpers; readString adds the returned
   * string's length.
   */
  private long  _bytesReceived  = 0;

  /**
   * Decides whether command 22 answers with "0" plus NUL; the AD commands 16 and 17 flip it, and
   * command 21 resets it to true.
   */
  private boolean _sendResponseToADCommand = true;
  
  public MxADParser(MParser parser,MDispatcher dispatcher)
  { super();
    _parser         = parser;
    _dispatcher     = dispatcher;
    // The AD dispatcher must exist before any command arrives, since it supplies the last request
    // id and sends every reply.
    _init();
  }
  
  
  private void _init()
  { _adDispatcher = new MxADDispatcher(_dispatcher);
  }
  
  
  /**
   * Strips an ETX (3) prefix and ENQ (5) suffix only when both are present, then splits on EOT
   * (4); StringTokenizer drops empty tokens, so "\03a\04\04b\05" yields ["a","b"].
   */
  private void addStringsToArray(ArrayList stringsArrayList,String packedStrings)
  {
    if (   packedStrings.length() >= 2
        && packedStrings.charAt(0) == 03
        && packedStrings.charAt(packedStrings.length() - 1) == 05)
    {
      packedStrings = packedStrings.substring(1,packedStrings.length() - 1); // togli l'inizio ETX e la terminazione ENQ
    }
    StringTokenizer tokenizer = new StringTokenizer(packedStrings,"\04");
    while (tokenizer.hasMoreTokens())
    {
      String token = tokenizer.nextToken();
      stringsArrayList.add(token);
    }
  }

  /**
   * Only logs a mismatch and lets processing continue; with no AD present nothing is checked, and
   * a non-hex id makes parseInt throw NumberFormatException.
   */
  private void checkIdRequest(String idRequestStr)
  {
    // Risposta alla richiesta AD idRequestStr (stringa esadecimale che deve essere convertita in intero (ad esempio "1D" è 29))

    if (existsAD())
    { // Controllo solo la correttezza dell'id richiesta di risposta
      int lastAdRequestId = _adDispatcher.getLastIdRequest();
      int currentAdRequestId = Integer.parseInt(idRequestStr,16);
      if (lastAdRequestId != currentAdRequestId)
      { MGlobal.writeLogAlways("Risposta a richiesta " + currentAdRequestId + " invece di " + lastAdRequestId);
      }
    }
  }

  
  /**
   * The params argument is not read. Calling this with no AD throws via getAD; destroy runs before
   * the references in MScreen and in this parser are cleared.
   */
  private void closeAD(String params)
  { // Distruggi istanza AD
    getAD().destroy();
    MScreen.setAd(null);
    setAD(null);
  }

  
  private boolean existsAD()
  { return _ad != null;
  }

  
  private MxAD getAD()
  { if (_ad == null)
    { throw new RuntimeException("AD non creato. ");
    }
    return _ad;
  }
  
  
  /**
   * JSONObject.quote wraps the text as a JSON string literal, quotes included, so AD receives it
   * as a single string value.
   */
  private String getAndroidInfoToJSON()
  { String androidInformation = MGlobal.getAndroidInfo(true);
    return JSONObject.quote(androidInformation);
  } 
    
  
  /**
   * With the classic GUI, returns the literal two single quotes. Otherwise it returns a JSON
   * object whose values are "R G B" strings, e.g. red 255, green 0, blue 10 gives "255 0 10".
   */
  private String getColorsForADToJSON()
  { String strClrs = "''";
    if (!MDisplay.isGuiClassic())
    { JSONObject jsonObject = new JSONObject();
      try
      { MColor color = MColor.CLR_MAGIC_SFONDO;
        String value = color.getRed() + " " + color.getGreen() + " " + color.getBlue();
        jsonObject.put("clrFinBack1", value);
        color = MColor.CLR_MAGIC_SFONDOEND;
        value = color.getRed() + " " + color.getGreen() + " " + color.getBlue();
        jsonObject.put("clrFinBack2", value);
        color = MColor.CLR_BUTTON_WINDOW_SFONDO;
        value = color.getRed() + " " + color.getGreen() + " " + color.getBlue();
        jsonObject.put("clrBtnBack1", value);
        color = MColor.CLR_BUTTON_WINDOW_SFONDOEND;
        value = color.getRed() + " " + color.getGreen() + " " + color.getBlue();
        jsonObject.put("clrBtnBack2", value);
        color = MColor.CLR_BUTTON_WINDOW_TESTO;
        value = color.getRed() + " " + color.getGreen() + " " + color.getBlue();
        jsonObject.put("clrBtnText", value);
        // The pressed-button colour depends on the GUI variant; every other key uses a fixed
        // palette entry.
        if (MDisplay.isGuiNew())
        { color = MColor.CLR_RIQUADRO_CMONIN[1];
        }
        else
        { color = MColor.CLR_FIRST_DIAMOND;
        }
        value = color.getRed() + " " + color.getGreen() + " " + color.getBlue();
        jsonObject.put("clrBtnDown", value);
        color = MColor.CLR_CMON_P[1];
        value = color.getRed() + " " + color.getGreen() + " " + color.getBlue();
        jsonObject.put("clrCmpT", value);
        color = MColor.CLR_CMON_S[1];
        value = color.getRed() + " " + color.getGreen() + " " + color.getBlue();
        jsonObject.put("clrCmpS", value);
        color = MColor.CLR_RIQUADRO_CMON[1];
        value = color.getRed() + " " + color.getGreen() + " " + color.getBlue();
        jsonObject.put("clrCmpR", value);
        color = MColor.CLR_CDESMON_P[1];
        value = color.getRed() + " " + color.getGreen() + " " + color.getBlue();
        jsonObject.put("clrDesT", value);
        color = MColor.CLR_CDESMON_S[1];
        value = color.getRed() + " " + color.getGreen() + " " + color.getBlue();
        jsonObject.put("clrDesS", value);
        strClrs = jsonObject.toString();
      }
      catch (Exception ex)
      { throw new RuntimeException(ex);
      }
    }
    // Logs the exact string handed to AD, whichever branch produced it.
    MGlobal.writeLog("Colori json AD: '" + strClrs + "'");
    return strClrs;
  }

  /**
   * Each read helper bumps _bytesReceived by the width it consumes before delegating to the shared
   * MParser stream, so all reads must go through these helpers for the count to hold.
   */
  private long read4Bytes()
  { _bytesReceived += 4;
	return _parser.read4Bytes();
  }

  
  private int[] read4BytesAsArray()
  { _bytesReceived += 4;
	return _parser.read4BytesAsArray();
  }

  private int readByte()
  { _bytesReceived++;
    return _parser.readByte();
  }
 
  
  private char readChar()
  { _bytesReceived++;
    return _parser.readChar();
  }

  
  private String readString()
  { String str =_parser.readString();
    _bytesReceived += str.length();
    return str;
  }

  
  /**
   * Sets the command-22 reply flag back to its initial state, so the first AD command after a
   * start is answered unless 16 or 17 flips it.
   */
  private void resetStampaState()
  { _sendResponseToADCommand = true;
  }

  
  private void setAD(MxAD ad)
  { _ad = ad;
  }
  
  
  private void showAlertThenExit(String title,String message)
  { _parser.showAlertThenExit(title, message);
  }

  
  /**
   * Command 21 calls this with the constant "1" as licpar and the string read from the server as
   * sessionId. The AD is registered with MScreen and stored in _ad before initEnvironment runs.
   * The parser's ping limit uses the WebView-waiting variant only while initEnvironment runs.
   * Always returns true.
   */
  private boolean startAD(String licpar,String sessionId,MxADDispatcher adDispatcher)
  { MxAD ad = new MxAD(adDispatcher, null);
    MScreen.setAd(ad);
    setAD(ad);
    _parser.setMaxPingWithoutReadWaitingWebView();
    // Inizializza l'ambiente AD
    ad.initEnvironment();
    _parser.setMaxPingWithoutRead();
    ad.startAD(licpar,sessionId,getAndroidInfoToJSON(),getColorsForADToJSON());
    return true;
  }

  
  /**
   * Builds AD's extra-data message from the STX-separated fields that follow the request id and
   * the command number.
   */
  private void subCommand12(String command12)
  { String totalProcess = null;

    StringTokenizer st = new StringTokenizer(command12,"\02");
    st.nextToken(); // id richiesta
    st.nextToken(); // comando (12)
    ArrayList arrayListValConfronto = new ArrayList();
    ArrayList arrayListValMetrica = new ArrayList();
    while (st.hasMoreTokens())
    { String variabile = st.nextToken();
      // Each field is "tag ACK value"; a field with no ACK part makes the second nextToken throw
      // NoSuchElementException.
      StringTokenizer st2 = new StringTokenizer(variabile,"\06");
      String tag = st2.nextToken();
      String val = st2.nextToken();
      if (tag.equals("TotProc"))
      { totalProcess = val;
      }
      else
      if (tag.equals("TipiConfronti"))
      { addCategory(arrayListValConfronto,variabile);
        // addCategory appends a [name, values] tuple to the empty list, and the variable is then
        // replaced by its values list. For example, "TipiConfronti\06\03A\04B\05" leaves
        // ["A","B"]. The value must end with ENQ: otherwise element 0 is still the bare name
        // string, and the cast fails.
        arrayListValConfronto = (ArrayList)((ArrayList)arrayListValConfronto.get(0)).get(1);
      }
      else
      if (tag.equals("Metrica"))
      { addCategory(arrayListValMetrica,variabile);
        arrayListValMetrica = (ArrayList)((ArrayList)arrayListValMetrica.get(0)).get(1);
      } 
    }
    
    JSONObject jsonObject = new JSONObject();
    try
    { jsonObject.put("valConfronto", new JSONArray(arrayListValConfronto).toString());
      jsonObject.put("valMetrica", new JSONArray(arrayListValMetrica).toString());
      // With no TotProc field, totalProcess stays null, and org.json's put with a null value
      // leaves the key out.
      jsonObject.put("totProc", totalProcess);
    }
    catch (Exception ex)
    { throw new RuntimeException(ex);
    }
    // getAD throws here if no AD is running.
    getAD().comandoSTART_DATI_ULTERIORI(jsonObject.toString());
  }  

  
  /**
   * Splits command2 on STX from index 10, so the first ten characters are never examined. Every
   * complete segment becomes a category string, and the text after the last STX is checked only
   * for a TotProc value.
   */
  private void subCommand2(String command2)
  {
    MStringBuffer stringBuffer = new MStringBuffer();
    ArrayList     categoryStrings = new ArrayList();
    
    int state = 0; // 0 -> Inizio 
    String totProc = "";
    int i;
    // Only state 0 exists, so the loop amounts to a plain split on STX that keeps empty segments.
    for (i = 10; i < command2.length(); i++)
    { char i_char = command2.charAt(i);
      switch (state)
      { case 0: // Iniziale
                if (i_char == 2)
                { categoryStrings.add(stringBuffer.toString());
                  stringBuffer = new MStringBuffer();
                }
                else
                { stringBuffer.append(i_char);
                }
                break;
      }
    }
    // The unterminated tail is not added to the categories. When it starts with "TotProc", the
    // value is taken after the tag plus one separator, e.g. "TotProc\0642" gives "42".
    if (stringBuffer.length() > 0)
    { String strLength = stringBuffer.toString();
      if (strLength.length() > 0)
      { if (strLength.startsWith("TotProc"))
        { totProc = strLength.substring("TotProc".length() + 1);
        }
      }
    }
    // Segments without an ACK add nothing in addCategory, so only segments shaped like categories
    // end up in _categories.
    setCategories(categoryStrings);
    JSONObject jsonObject = new JSONObject();
    try
    { JSONArray categoryTuples = new JSONArray();
      // Emits [[name, [values...]], ...]; each _categories entry must already be a tuple, which
      // holds only if its segment ended with ENQ.
      for (i = 0; i < _categories.size(); i++)
      { String category = (String)((ArrayList)_categories.get(i)).get(0);
        ArrayList values = (ArrayList)((ArrayList)_categories.get(i)).get(1);
        JSONArray categoryTuple = new JSONArray();
        categoryTuple.put(category);
        categoryTuple.put(new JSONArray(values));
        categoryTuples.put(categoryTuple);
      }
      jsonObject.put("valCategorie", categoryTuples.toString());
      jsonObject.put("totProc", totProc);
    } catch (Exception ex)
    { _parser.showAlertThenExit("Errore", "JSON: categorie");
    }
    // Runs even after the JSON alert, so AD may receive an object missing some keys.
    getAD().comandoRISP_CATEGORIE(jsonObject.toString());
  }  
  
  
  /**
   * Parses the grid header into fields, stores rows and columns, fills the three column lists,
   * then calls executeSubCommand4, which tells AD the grid shape. Righe, Colonne, TitoliCol and
   * Tipo must all be present: a missing one reaches parseInt or a setter as null and throws.
   */
  private void subCommand4(String command4)
  { StringTokenizer st = new StringTokenizer(command4,"\02");
    st.nextToken(); // id richiesta
    st.nextToken(); // comando (4)
    MStringBuffer stringBuffer = new MStringBuffer();

    String formulas  = null;
    String titoliCol = null;
    String tipo      = null;
    String columns   = null;
    String rows      = null;
    
    // 65535 is never matched as a separator here, so once Formule is seen, everything up to the
    // end of the string becomes one field and later STX characters stay inside it.
    int delimitatore = 2; // Dopo "Formule" il resto della stringa non viene piu' separato
    
    boolean complete = false;
    // The scan restarts at index 0, so the id and command fields already skipped by the tokenizer
    // are parsed again, but they match no tag.
    for (int i = 0; i < command4.length(); i++)
    { char i_char = command4.charAt(i);

      complete = false;
      if (i_char == delimitatore)
      { complete = true;
      }
      else
      { stringBuffer.append(i_char);
        // The last field has no trailing delimiter, so it is closed on the final character
        // instead; a string ending in STX leaves nothing pending.
        if (i == command4.length() - 1)
        { complete = true;
        }
      }
      
      if (complete)
      { st = new StringTokenizer(stringBuffer.toString(),"\06");
        // An empty field, produced by two adjacent delimiters, makes this nextToken throw; a tag
        // with no value gets val null.
        String tag = st.nextToken();
        String val = null;
        try
        { val = st.nextToken();
        }
        catch (Exception ex)
        { val = null;
        }

        if      (tag.equals("Righe"     )) { rows      = val; }
        else if (tag.equals("Colonne"   )) { columns   = val; }
        else if (tag.equals("Tipo"      )) { tipo      = val; }
        else if (tag.equals("TitoliCol" )) { titoliCol = val; }
        else if (tag.equals("Formule"   )) { formulas  = val; delimitatore = 65535; } 
        // For the combined tail after Formule, the remaining ACK-separated pieces are joined back
        // onto val with ACK.
        if (tag.equals("DefaultGraf"))
        { while (st.hasMoreTokens())
          { val += "\06" + st.nextToken();
          }
        }
        stringBuffer = new MStringBuffer();
      }
    }
    _rows    = Integer.parseInt(rows   ,10);
    _columns = Integer.parseInt(columns,10);
    
    setColumnNames(titoliCol);
    setColumnTypes(tipo);
    // Passing true means formulas are parsed whenever a Formule field was present.
    setColumnFormulas(formulas,true);
    executeSubCommand4(); // Istruisco AD sulla griglia (_rows x _columns) e gli passo i nomi delle colonne, i tipi delle colonne e le formule
  }
  
  
  /**
   * Writes the row data that follows the first ten characters, starting one row after the index
   * returned by the previous call. Right after sub-command 4 that is row 0.
   */
  private void subCommand5(String command5)
  { _arrayRowNumber = fillGrid(command5,10,null,_arrayRowNumber + 1);
  }

  
  /**
   * Takes everything after "Totali" plus one separator character; if "Totali" is absent, indexOf
   * gives -1 and the substring starts at index 6.
   */
  private void subCommand6(String command6)
  { setSubTotalTypes(command6.substring(command6.indexOf("Totali") + 1 + "Totali".length(),command6.length()));
    // The subtotal list is sent as JSON text, e.g. "Totali\06\03S\04M\05" sends ["S","M"] as a
    // string.
    JSONObject jsonObject = new JSONObject();
    try
    { jsonObject.put("subTotalTypes",new JSONArray(_subTotalTypes).toString());
    } catch (Exception ex)
    { throw new RuntimeException(ex);
    }
    getAD().comandoFINE_DATI(jsonObject.toString());
  }

  
  private void writeLog(String log)
  { _parser.writeLog(log);
  }  

  
  /** 
   * Gestisce un comando di categoria ad_srv ricevuto dal server.
   */
  public boolean _d_C_AD(int category,int command,int length)
  {
    // Only command 2 is handled. It reads a 4-byte length, then that many chars, and splits them
    // on STX into id, result flag and an optional message.
    this.category = category;
    this.command  = command;
    this.length   = length;
    boolean handledCommand = false;
    switch (this.command)
    { case 2: // Risposta al comando con id request
      { writeLog(category + " " + command);
        long nBytesDaLeggere = read4Bytes();
        String risposta = "";
        for (int i = 0; i < nBytesDaLeggere; i++)
        { char c = readChar();
          risposta += c;
        }
        StringTokenizer st = new StringTokenizer(risposta,"\02");
        String idRequestStr = st.nextToken();
        String caDati       = st.nextToken();
        String strIdRichiesteArr = null;
        try
        { strIdRichiesteArr = st.nextToken();
        }
        catch (Exception ex)
        { // Nessun messaggio
        }
        // Result "0" reports a failure, and the optional third token becomes the alert text; it is
        // null when absent.
        if (caDati.equals("0"))
        { _parser.showAlertThenExit("Risposta server AD",strIdRichiesteArr); 
        }
        // The id is checked after the failure branch, so a mismatch is still logged.
        checkIdRequest(idRequestStr);
        handledCommand = true;
      }  
      break;
      
      default:
        writeLog("Comando (di categoria ad_srv) sconosciuto: " + command);
    }
    return handledCommand;
  }
  
  
  /** 
   * Gestisce un comando di categoria richiesta_con_id ricevuto dal server e invia l'eventuale risposta.
   */
  public boolean _d_C_Rich_id(int category,int command,int length)
  {
    this.category = category;
    this.command  = command;
    this.length   = length;
    // The header is protocol version (1 byte), request id (4 bytes) and one byte that is read and
    // ignored; version and id are echoed in the reply.
    int protocolVersion = readByte();
    
    long idRequest = read4Bytes();
    
    readByte();
    
    MIntBuffer responseBuffer = new MIntBuffer();
    
    // This {"verProtocollo","idRichiesta"} text is the argument for AD requests 18 to 29.
    JSONObject jsonObject = new JSONObject();
    String jsonString = "";
    try
    { jsonObject.put("verProtocollo", protocolVersion);
      jsonObject.put("idRichiesta", idRequest);
      jsonString = jsonObject.toString();
    } catch (Exception ex)
    { // Niente
    }
    
    switch (command)
    {
      case 21: // Avvio AD
      { writeLog(category + " " + command);
        String licpar = readString();
        this.resetStampaState();
        // Resetting the reply flag before startAD means any command 22 after a start begins from
        // "reply".
        startAD("1",licpar,_adDispatcher);
        responseBuffer.put("\0");
      }
         
      break;
      
      case 22: // Comando AD
      { writeLog(category + " " + command);
        // A byte and a 4-byte value are consumed and ignored. The loop then reads length − 12
        // bytes: for length 30, i runs 5..22, which is 18 bytes. A length of 12 or less reads
        // none.
        readByte();
        read4Bytes();
        
        MStringBuffer comando = new MStringBuffer();
        for (int i = 5; i < (this.length - 7); i++)
        { char car = (char)readByte();
          comando.append(car);
        }
        
        String strComando = comando.toString();
        String tagADCommand = "00000";
        boolean justExecuteCmd = false; // Inverte lo stato della risposta dopo averla preparata
        boolean attesaRisposta = false; // Inverte lo stato della risposta prima di prepararla
        
        // Unnumbered commands carry their decimal number in characters 5 to 8, e.g. "00000" +
        // "0017" selects 17; shorter strings end in an alert.
        if (strComando.startsWith(tagADCommand))
        { // Comando AD senza richiesta
          if (strComando.length() < 5 + 4)
          { showAlertThenExit("Errore","Comando AD (senza richiesta) sconosciuto: " + strComando);
            return false;
          }
          String strCmd = strComando.substring(5,9);
          int nCmd = Integer.parseInt(strCmd,10);

          JSONObject json = null;
          switch (nCmd)
          { case 10: // RESET
            if (existsAD())
            { getAD().comandoRESET();
            }
            break;

            // Commands 16 and 17 act only when an AD exists, and pass the second STX token as
            // "arg". Commands 18 to 29 call getAD directly and throw when there is none.
            case 16: // COMANDA_PASS
            if (existsAD())
            { StringTokenizer tokenizer = new StringTokenizer(strComando,"\02"); // [STX]
              tokenizer.nextToken();
              String phoneGapFunction = tokenizer.nextToken();
              json = new JSONObject();
              try
              { json.put("arg",phoneGapFunction);
                getAD().comandoCOMANDA_PASS(json.toString());
              }
              catch (Exception ex)
              { // Niente
              }
              justExecuteCmd = true;
            }
            break;
            
          case 17: // COMANDA_AD
            if (existsAD())
            { attesaRisposta = true;
              StringTokenizer tokenizer = new StringTokenizer(strComando,"\02"); // [STX]
              tokenizer.nextToken();
              String funzioneAnd = tokenizer.nextToken();
              json = new JSONObject();
              try
              { json.put("arg",funzioneAnd);
                getAD().comandoCOMANDA_AD(json.toString());
              }
              catch (Exception ex)
              { // Niente
              }
            }
            break;
            
          // For 18 to 29 the request header JSON is forwarded as is; 26 also receives the raw
          // command text.
          case 18: // RICH_SEL_UTENTE
                      getAD().comandoRICH_SEL_UTENTE(jsonString);
                      break;
            
          case 20: // RICH_FORMATT_GRIGLIA
                      getAD().comandoRICH_FORMATT_GRIGLIA(jsonString);
                      break;
            
          case 22: // RICH_FORMATT_ULTERIORI
                      getAD().comandoRICH_FORMATT_ULTERIORI(jsonString);
                      break;
            
          case 24: // RICH_ELENCO_DRILL
                     getAD().comandoRICH_ELENCO_DRILL(jsonString);
                     break;
            
          case 26: // RICH_INVIO_DATI_STP
                   getAD().comandoRICH_INVIO_DATI_STP(strComando, jsonString);
                   break;
            
          case 29: // RICH_FINE_INVIO_DATI_STP
                   getAD().comandoRICH_FINE_INVIO_DATI_STP(jsonString);
                   break;
                    
          default: showAlertThenExit("Errore", "Comando AD (senza richiesta) sconosciuto: " + nCmd);
                   return false;
          }
        }
        else
        {
          // A reply to an earlier request has the form "hexId STX command ...". A command token of
          // "0" means the real command number is in the next token, e.g. "1D","0","4" checks id 29
          // and runs sub-command 4.
          StringTokenizer tokenizer = new StringTokenizer(strComando, "\02");
          String idRequestString = tokenizer.nextToken();
          checkIdRequest(idRequestString); // Dovrebbe essere uguale all'id richiesto precedentemente
          String adCommand = tokenizer.nextToken();
          int adCommandInt = Integer.parseInt(adCommand, 10);
          if (adCommandInt == 0) {
            adCommand = tokenizer.nextToken();
            adCommandInt = Integer.parseInt(adCommand, 10);
          }
          writeLog("Comando AD: " + adCommandInt);
          switch (adCommandInt) {
            case 2: // Categorie
              subCommand2(strComando);
              break;

            case 4: // Inizio dati della griglia
              subCommand4(strComando);
              break;

            case 5: // Riga di griglia
              subCommand5(strComando);
              break;

            case 6: // Fine dati
              subCommand6(strComando);
              break;

            // The error text is the fourth STX token, after id, the "0" marker and the command
            // number.
            case 8: // Errore
            { String errString = "Barra di stato: ERRORE: " + strComando;
              tokenizer = new StringTokenizer(strComando, "\02");
              tokenizer.nextToken();
              tokenizer.nextToken();
              tokenizer.nextToken();
              errString = tokenizer.nextToken();
              JSONObject json = new JSONObject();
              try {
                json.put("errString", errString);
                getAD().comandoERRORE(json.toString());
              } catch (Exception ex) {
                // Niente
              }
            }
            break;

            case 9: // Nessun dato
              getAD().comandoNO_DATI();
              break;

            case 11:
              showAlertThenExit("Errore", "Sottocomando AD non implementato: " + adCommandInt);
              break;

            case 12: // Dati ulteriori
              subCommand12(strComando);
              break;

            default:
              showAlertThenExit("Errore", "Comando AD sconosciuto: " + adCommandInt);
              break;
          }
        }
        // The flag is flipped before deciding on the reply for 17 and after it for 16. Starting
        // from true, 17 flips it to false and sends nothing. A later 16 then sends nothing and
        // flips it back to true. Other commands reply only while the flag is true.
        if (attesaRisposta) {
          _sendResponseToADCommand = !_sendResponseToADCommand;
        }
        if (_sendResponseToADCommand) {
          responseBuffer.put("0");
          responseBuffer.put("\0");
        }
        if (justExecuteCmd) {
          _sendResponseToADCommand = !_sendResponseToADCommand;
        }
      }
      break;
      
      case 23: // Chiusura AD
      { writeLog(category + " " + command);
        // The string is consumed to keep the stream aligned; its content is not used.
        readString();
        closeAD("1");
        responseBuffer.put("\0");
      }
      break;
      
      case 25: { // Parametri di partenza AD
                 writeLog(category + " " + command);
                 String sTipo = readString();
                 String sSiglaUtente = readString();
                 String sRagsoc = readString();
                 String sParstart = readString();
                 // Each date is four bytes [a,b,c,d] formatted as "(c*256+d)-b-a" without zero
                 // padding, so b=1 prints as "1".
                 int[] dataIniz = read4BytesAsArray();
                 int[] dataFine = read4BytesAsArray();
                 int[] dataMin  = read4BytesAsArray();
                 int[] dataMax  = read4BytesAsArray();
         
                 String dataIniz_ = ((dataIniz[2] * 256) + dataIniz[3]) + "-" + dataIniz[1] + "-" + dataIniz[0];
                 String dataFine_ = ((dataFine[2] * 256) + dataFine[3]) + "-" + dataFine[1] + "-" + dataFine[0];
                 String dataMin_  = ((dataMin [2] * 256) + dataMin [3]) + "-" + dataMin[1]  + "-" + dataMin[0];
                 String dataMax_  = ((dataMax [2] * 256) + dataMax [3]) + "-" + dataMax[1]  + "-" + dataMax[0];
                 ArrayList arrayList = new ArrayList();
                 
                 // sParstart is split on STX into a list and sent as JSON array text; empty
                 // segments are dropped.
                 StringTokenizer st = new StringTokenizer(sParstart,"\02");
                 while (st.hasMoreTokens())
                 { String s = st.nextToken();
                   arrayList.add(s);
                 }
                 
                 JSONObject startParams = new JSONObject();
                 try
                 { startParams.put("sTipo",sTipo);
                   startParams.put("sSiglaz",sSiglaUtente);
                   startParams.put("sRagsoc",sRagsoc);
                   JSONArray jsonArray = new JSONArray(arrayList);
                   startParams.put("sParstart",jsonArray.toString());
                   startParams.put("dataIniz",dataIniz_);
                   startParams.put("dataFine",dataFine_);
                   startParams.put("dataMin" ,dataMin_);
                   startParams.put("dataMax" ,dataMax_);
                 } catch (Exception ex)
                 { throw new RuntimeException(ex);
                 }
                 getAD().setStartingParameters(startParams.toString());
                 // Unlike the other commands, this one answers with "00000001" before the NUL.
                 responseBuffer.put("00000001");
                 responseBuffer.put("\0");
               }
               break;
               
      // Unknown commands return false without sending a reply.
      default: writeLog("Comando (di categoria richiesta_con_id) sconosciuto: " + command);
               return false;
    }
    
    // A reply is sent only when something was put in the buffer; command 22 with the flag false
    // sends none.
    if (responseBuffer.length() > 0)
    { _adDispatcher.send_C_Risp_id(protocolVersion,idRequest,responseBuffer);
    }
    
    return true;
  }
  
  
  /**
   * Aggiunge ad arrayList la categoria contenuta in categoryString: il nome (fino a ACK)
   * viene sostituito da [nome, valori], con i valori fra ETX ed ENQ separati da EOT.
   */
  public void addCategory(ArrayList arrayList,String categoryString)
  {
      // One buffer first collects the name and then each value in turn.
      MStringBuffer categoryNameBuffer = new MStringBuffer();
      ArrayList     categoryValuesArrayList = new ArrayList();
      
      // State 1 ignores characters between ACK and ETX, and state 3 ignores everything after ENQ.
      int state = 0; // 0 -> Nome, 1 -> Fine nome, 2 -> Valori, 3 -> Fine
      // Example: "Zona\06\03Nord\04Sud\05" appends ["Zona", ["Nord","Sud"]]. Without an ACK
      // nothing is added, and without an ENQ only the bare name string is added.
      for (int i = 0; i < categoryString.length(); i++)
      { char i_char = categoryString.charAt(i);
        switch (state)
        { case 0: if (i_char == 6)
                  { state = 1;
                    arrayList.add(categoryNameBuffer.toString());
                    categoryNameBuffer.delete();
                  } 
                  else
                  { categoryNameBuffer.append(i_char);
                  }
                  break;
          case 1: if (i_char == 3) { state = 2; }
                  break;
          // Unlike StringTokenizer, empty values between separators are kept as empty strings.
          case 2: if (i_char == 4)
                  { state = 2;
                    categoryValuesArrayList.add(categoryNameBuffer.toString());
                    categoryNameBuffer.delete();
                  }
                  else
                  if (i_char == 5)
                  { state = 3;
                    categoryValuesArrayList.add(categoryNameBuffer.toString());
                    categoryNameBuffer.delete();
                    ArrayList categoryTuple = new ArrayList();
                    categoryTuple.add(arrayList.get(arrayList.size() - 1));
                    categoryTuple.add(categoryValuesArrayList);
                    // The name added at ACK is replaced in place by the tuple, so the list ends
                    // with [name, values].
                    arrayList.set(arrayList.size() - 1,categoryTuple);
                  }
                  else
                  { categoryNameBuffer.append(i_char);
                  }
                  break;
        }
      }
  }

  
  public void executeSubCommand4()
  {
      // Sends AD the grid shape and column metadata and must run before any row data. Column lists
      // travel as JSON text, and getAD throws with no AD.
      int rows = Math.min(_MAX_ARRAY_ROW_NUMBER, _rows);
      int columns = _columns;
      _rowsFilled = 0;
      
      JSONObject jsonObject = new JSONObject();
      try
      { jsonObject.put("numRows",rows);
        jsonObject.put("numColumns",columns);
        jsonObject.put("columnNames",new JSONArray(_columnNames).toString());
        jsonObject.put("columnTypes",new JSONArray(_columnTypes).toString());
        jsonObject.put("columnFormulas",new JSONArray(_columnFormulas).toString());
      } catch (Exception ex)
      { throw new RuntimeException(ex);
      }
      getAD().setNumRowsAndNumColumns(rows, columns);
      getAD().comandoSTART_DATI(jsonObject.toString());

      // The next subCommand5 adds 1, so the first data row lands on index 0.
      _arrayRowNumber = -1;
      
  }

  
  /**
   * Passa ad AD i valori delle celle contenuti in rowString a partire da startIndex
   * (STX separa le colonne, SOH separa le righe).
   * @return indice dell'ultima riga riempita
   */
  public int fillGrid(String rowString,int startIndex,Object grid,int rowIndex)
  {
      // Columns advance on STX and rows on SOH; other characters below 0x20 are dropped, and each
      // cell goes through convertFromMcodeToUnicode before setGridText.
      int columnIndex = 0;
      MStringBuffer valueString = new MStringBuffer();
      // Example from row 0: "a\02b\01c\02d" writes a(0,0), b(0,1), c(1,0), d(1,1), adds 2 to
      // _rowsFilled and returns 1.
      for (int pos = startIndex; pos < rowString.length(); pos++)
      { char charValue = rowString.charAt(pos);
        if (charValue == 0x02)
        { getAD().setGridText(MGlobal.convertFromMcodeToUnicode(valueString.toString()), rowIndex, columnIndex);
          valueString.delete();
          columnIndex++;
        }
        else
        if (charValue == 0x01)
        { getAD().setGridText(MGlobal.convertFromMcodeToUnicode(valueString.toString()), rowIndex, columnIndex);
          valueString.delete();
          // After SOH the column goes back to 0, so a row shorter than the grid leaves its
          // remaining cells unwritten.
          rowIndex++;
          _rowsFilled++;
          columnIndex = 0;
        }
        else
        if (charValue >= 0x20)
        { valueString.append(charValue);
        }
      }
      //if it is data on the last cell
      if (valueString.length() > 0)
      { getAD().setGridText(MGlobal.convertFromMcodeToUnicode(valueString.toString()), rowIndex, columnIndex);
        // A trailing row without SOH is counted as filled but rowIndex is not advanced. An empty
        // final cell, as in text ending in STX, is not written.
        _rowsFilled++;
      }
      return rowIndex;
  }

  
  /**
   * Replaces _categories with a new list built by addCategory from each string in order.
   */
  public void setCategories(ArrayList categories)
  {
      _categories = new ArrayList();
      for (int i = 0; i < categories.size(); i++)
      { String categoryString = (String)categories.get(i);
        addCategory(_categories, categoryString);
      }
  }

  
  /**
   * Always starts a new list; it stays empty when crossTabActive is false or no formulas were
   * sent.
   */
  public void setColumnFormulas(String columnFormulas,boolean crossTabActive)
  { _columnFormulas = new ArrayList();
    if (crossTabActive && columnFormulas != null)
    { addStringsToArray(_columnFormulas,columnFormulas);
    }
  }

  
  /**
   * Each run of characters of code 32 or above becomes one name, and any run of control characters
   * separates names. For example "Cod\01\01Desc" gives ["Cod","Desc"], with no empty names. The
   * input must not be null.
   */
  public void setColumnNames(String columnNames)
  { _columnNames = new ArrayList();
    MStringBuffer currentColumnName = new MStringBuffer();
    int state = 0; // 0 -> fra due nomi, 1 -> dentro un nome
    for (int i = 0; i < columnNames.length(); i++)
    { char charName = columnNames.charAt(i);
      switch (state)
      { case 0: if (charName >= 32)
                { currentColumnName.append(charName);
                  state = 1;
                }
                break;
        case 1: if (charName < 32)
                { _columnNames.add(currentColumnName.toString());
                  currentColumnName = new MStringBuffer();
                  state = 0;
                }
                else
                { currentColumnName.append(charName);
                }
                break;
      }
    }
    if (currentColumnName.length() > 0)
    { _columnNames.add(currentColumnName.toString());
    }
  }

  
  /**
   * Same splitting rule as setColumnNames: runs of characters of code 32 or above become types,
   * and control characters separate them without producing empty entries.
   */
  public void setColumnTypes(String columnTypes)
  { _columnTypes = new ArrayList();
    MStringBuffer currentColumnType = new MStringBuffer();
    int state = 0; // 0 -> fra due tipi, 1 -> dentro un tipo
    for (int i = 0; i < columnTypes.length(); i++)
    { char charColType = columnTypes.charAt(i);
      switch (state)
      { case 0: if (charColType >= 32)
                { currentColumnType.append(charColType);
                  state = 1;
                }
                break;
        case 1: if (charColType < 32)
                { _columnTypes.add(currentColumnType.toString());
                  currentColumnType = new MStringBuffer();
                  state = 0;
                }
                else
                { currentColumnType.append(charColType);
                }
                break;
      }
    }
    if (currentColumnType.length() > 0)
    { _columnTypes.add(currentColumnType.toString());
    }
  }

  
  /**
   * Replaces the list; addStringsToArray strips the ETX/ENQ frame and splits on EOT.
   */
  public void setSubTotalTypes(String subTotalTypesStr)
  { _subTotalTypes = new ArrayList();
    addStringsToArray(_subTotalTypes,subTotalTypesStr);
  }
  
}

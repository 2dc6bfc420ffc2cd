/*
 * Reads and edits INI-style text files made of [section] headers, key=value lines and lines
 * starting with ';'. Lookups first parse one section into the shared static table m_arValore and
 * then query it, so the synchronized public getters keep each load together with its lookup; the
 * table holds only the most recently read section. The three editing methods read the whole file
 * into a StringBuffer, build the new text by splicing or line by line, and write it all back
 * through stringBufferToFile. Line splitting and appended lines use the platform line separator.
 */
package net.brileria.mobiledesk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

public class MConfigurationFile {
	public static final char BEGIN_SECTION = '[';
	public static final char END_SECTION = ']';
	public static final char ASSIGNMENT = '=';
	public static final char BEGIN_COMMENT = ';';
	
	/**
	 * Keys are stored uppercased and values trimmed. The table is shared by every caller, so a
	 * load and its lookup must not be interleaved with another load.
	 */
	private static Hashtable m_arValore;
	/**
	 * Platform line separator, such as "\n" on Android. deleteKey2 measures offsets with its
	 * length, and every rebuilt line ends with it.
	 */
	private static final String TERMINATOR = System.getProperty( "line.separator" );
	
	private MConfigurationFile() {
		
	}
	
	/**
	 * Returns true on failure (missing file or IOException) and false on success. The table is
	 * cleared first, so after a failure or when the section is absent it is empty and lookups fall
	 * back to their defaults. Header matching ignores case and spaces inside the brackets, and a
	 * header needs length above 2, so "[]" never matches.
	 */
	private static boolean LeggiSezioneDaFile(String fileName, String Sezione) {
		boolean retVal = false;
		if (m_arValore==null) m_arValore = new Hashtable(10);
		if (!m_arValore.isEmpty()) m_arValore.clear();
		File fileToRead = new File(fileName);
		try {
			if (!fileToRead.exists()) {
				retVal = true;//Errore: file inesistente!!!!
			} else {
				FileReader reader = new FileReader( fileToRead );
				BufferedReader in = new BufferedReader( reader );
				try {
				String line;
				boolean foundSezioneNelFile = false;
				while( ( line = in.readLine() ) != null ) {
					line = line.trim();
					//ignoro righe vuote:
					if( line.length() == 0 ) continue;
					//ignoro righe di commento
					if( line.charAt(0) == BEGIN_COMMENT ) continue;
					// Once inside the wanted section, any next header ends the scan, so a later
					// repeat of the same section is never read.
					if (foundSezioneNelFile) {
						if (line.charAt( 0 ) == BEGIN_SECTION) {
							break; //inizia un'altra sezione: esco
						} else {
							//aggiungo chiave al v output.
							int posUguale = line.indexOf( ASSIGNMENT );
							if (posUguale != -1) {
								// The split is at the first '=', so "url=a=b" gives key URL and
								// value "a=b". When a key repeats in the section, its first value
								// is kept.
								String chiave = line.substring( 0, posUguale );
								String valore = line.substring( posUguale + 1 );
								chiave = chiave.trim();
								valore = valore.trim();
								chiave = chiave.toUpperCase();
								if (!m_arValore.containsKey(chiave)) m_arValore.put(chiave,valore);
							} else {
								continue;
							}
						}
					} else {
						if( line.length() > 2 &&
								line.charAt( 0 ) == BEGIN_SECTION &&
								line.charAt( line.length() - 1 ) == END_SECTION &&
								line.substring( 1, line.length() - 1 ).trim().compareToIgnoreCase(Sezione)==0) {
							foundSezioneNelFile = true;
						}
					}
				}
				} finally {
					// Closing in finally releases the file even when readLine throws; that
					// IOException then reaches the outer catch.
					in.close();
				}
			}
		} catch( IOException exception ) {
			retVal = true;
			MLogger.write( exception );
		}//fine gestione eccezione
		return retVal;
	}
	
	/**
	 * Creates an empty file if it is missing and ignores creation failures.
	 */
	public static void createFile(String fileName) {
		createFile(fileName, false);
	}
	
	/**
	 * Makes sure the file exists. Creation failures are ignored unless raiseException is set,
	 * in which case they are rethrown wrapped in a RuntimeException.
	 */
	private static void createFile(String fileName, boolean raiseException) {
		File file = new File(fileName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException exception) {
				if (raiseException) {
					throw new RuntimeException(exception.getMessage(), exception);
				}
			}
		}
	}
	
	/**
	 * Removes the first text matching Key after the "[Section]" header, both found by
	 * case-insensitive substring search. The match counts only if it comes before the next
	 * separator followed by '['. The removed span runs from the match to the end of its line,
	 * separator included, or to the end of the buffer on the last line. The file is rewritten even
	 * when nothing was removed.
	 */
	public static void deleteKey2(String FileNameINI,String Section,String Key)
	{
		StringBuffer fileBuffer;
		try {
			fileBuffer = fileToStringBuffer(FileNameINI);
		} catch (FileNotFoundException exception)
		{
			MLogger.write(exception);
			return; //non ho nulla da cancellare! 
		};
		// An empty file is left without rewriting it.
		if(fileBuffer==null || fileBuffer.length()==0)
			return;
		int posSezione,posChiave;
		String SectionTarget = "[" + Section + "]";
		posSezione = indexOfIgnoreCase(fileBuffer.toString(), SectionTarget);
		if(posSezione!=-1)
		{//trovata sezione sezione
			// With "[A]\nk=1\n[B]" and TERMINATOR "\n", the header sits at 0, so the key search
			// starts at 4 and finds "k" there. The section ends at 7, so offsets 4 to 8 are
			// removed, leaving "[A]\n[B]".
			posChiave = indexOfIgnoreCase(fileBuffer.toString(), Key, posSezione + SectionTarget.length()+TERMINATOR.length());
			int fineSezione = fileBuffer.indexOf(TERMINATOR + BEGIN_SECTION, posSezione + SectionTarget.length());
			if(posChiave!=-1 && (fineSezione == -1 || posChiave < fineSezione))
			{//trovata chiave relativa alla Section
				int fineRiga = fileBuffer.indexOf(TERMINATOR, posChiave); //Mi serve per trovare la fine della riga con la chiave
				//l'ultima riga puo' non avere il terminatore
				fineRiga = (fineRiga == -1) ? fileBuffer.length() : fineRiga + TERMINATOR.length();
				fileBuffer.replace(posChiave,fineRiga,"");
			}
		}
		try {
			stringBufferToFile(fileBuffer, FileNameINI);
		} catch (IOException exception)
		{
			MLogger.write(exception);
		}
	}
	
	/**
	 * Copies every line into a new buffer except those of the first section whose trimmed header
	 * equals "[section]" ignoring case. Empty and comment lines are kept even inside the removed
	 * section. Copying resumes at the next header, the rest is copied unchanged, and then the
	 * whole file is rewritten; write failures are only logged.
	 */
	public static void deleteSection( String targetFile, String section )
	{
		StringBuffer fileBuffer;
		try {
			fileBuffer = fileToStringBuffer( targetFile );
		} catch( FileNotFoundException exception ) 
		{
			MLogger.write( exception );
			return;
		}
		StringBuffer tempBuffer = new StringBuffer( fileBuffer.length() );
		MLineTokenizer fileLines = new MLineTokenizer( fileBuffer, TERMINATOR );
		String line;
		boolean deletionStarted = false;
		String sectionHeader = BEGIN_SECTION + section + END_SECTION;
		while (true) {
			line = fileLines.getLine();
			if (line == null) {
				break;
			}
			String tempLine = line.trim();
			if ( tempLine.length() == 0 || tempLine.charAt( 0 ) == BEGIN_COMMENT ) {
				//line is a comment or empty, keep it as is
				tempBuffer.append( line + TERMINATOR );
				continue;
			}
			if (!deletionStarted) {
				if (0 == tempLine.compareToIgnoreCase( sectionHeader ) ) {
					deletionStarted = true;
				} else {
					tempBuffer.append( line + TERMINATOR );
				}
			} else {
				if (tempLine.charAt( 0 ) == BEGIN_SECTION) {
					//the deleted section is over
					tempBuffer.append( line + TERMINATOR );
					break;
				} else {
					//it's a property of the section to be deleted, drop it from the
					//output file
				}
			}
		}
		//copy the rest of the file
		while (true) {
			line = fileLines.getLine();
			if (line != null) {
				tempBuffer.append( line + TERMINATOR );
			} else {
				try {
					stringBufferToFile( tempBuffer, targetFile );
				} catch (Exception exception) {
					//ignore this, just log it
					MLogger.write( exception );
				}
				break;
			}
		}
	}
	
	private static String fileToString( String fileName ) throws FileNotFoundException
	{
		return fileToStringBuffer( fileName ).toString();
	}
	
	/**
	 * Reads the file character by character with the platform default charset. An IOException
	 * while reading is logged and rethrown as a FileNotFoundException, so no partial text is returned.
	 */
	public static StringBuffer fileToStringBuffer( String fileName ) throws FileNotFoundException
	{
		File fileToRead = new File( fileName );
		// A missing file raises a FileNotFoundException that has no message.
		if ( !fileToRead.exists() )
			throw(new FileNotFoundException());
		
		BufferedReader in = new BufferedReader(new FileReader( fileToRead ));
		
		StringBuffer retVal = new StringBuffer( );
		try
		{
			int read;
			while ((read = in.read()) != -1)
			{
				retVal.append( (char)read );
			}
			in.close();
		}
		catch( IOException exception ) {
			MLogger.write( exception );
			try {
				in.close();
			} catch( IOException closeException ) {
				MLogger.write( closeException );
			}
			FileNotFoundException readError = new FileNotFoundException( exception.getMessage() );
			readError.initCause( exception );
			throw readError;
		}//fine gestione eccezione
		return retVal;
	}
	
	/**
	 * Looks up the section already loaded. A missing key, or text that Integer.parseInt rejects
	 * such as "12.5" or "abc", gives DefaultValue.
	 */
	private static int getIniInt(String Token, int DefaultValue) {
		int valReturn = DefaultValue;
		// Keys were stored uppercased, so uppercasing the token makes the lookup ignore case.
		Token = Token.toUpperCase();
		String S = (String)m_arValore.get(Token);
		if (S!=null){
			try{ valReturn = Integer.parseInt(S);
			} catch(NumberFormatException nfe){}
			
		}
		return valReturn;
	}
	
	/**
	 * Synchronized so no other getter reloads m_arValore between the load and the lookup. A
	 * missing file or section gives the default.
	 */
	public static synchronized int getIniInt(String fileINI, String Sezione, String Token, int DefaultValue) {
		LeggiSezioneDaFile(fileINI,Sezione);
		return getIniInt(Token, DefaultValue);
	}
	
	private static String getIniString(String Token, String DefaultValue) {
		Token = Token.toUpperCase();
		String S = (String)m_arValore.get(Token);
		if (S==null) {
			return DefaultValue;
		} else {
			return S;
		}
	}
	
	public static synchronized String getIniString(String fileINI, String Sezione, String Token, String DefaultValue) {
		LeggiSezioneDaFile(fileINI,Sezione);
		return getIniString(Token, DefaultValue);
	}
	
	/**
	 * Returns the section's keys uppercased, in Hashtable order, which is unspecified. An absent
	 * file or section gives an empty array.
	 */
	public static synchronized String[] getKeys(String FileINI, String SezioneINI) {
		LeggiSezioneDaFile(FileINI,SezioneINI);
		Set chiavi = m_arValore.keySet();
		String[] ritorna = (String[]) chiavi.toArray(new String[0]);
		return  ritorna;
	}
	
	private static String getLineTerminator() {
		return TERMINATOR;
	}
	
	/**
	 * Collects every bracketed name anywhere in the text, not only at line starts, with a
	 * two-state scan: mode 0 waits for '[' and mode 1 gathers characters until ']'. Characters at
	 * or below a space are dropped, so "[ My Sec ]" yields "MySec". An unclosed '[' at the end is
	 * discarded, and a missing file gives an empty array.
	 */
	public static String[] getSections( String targetFileName ) {
		StringBuffer fileBuffer;
		try {
			fileBuffer = fileToStringBuffer( targetFileName );
		} catch( FileNotFoundException exception ) {
			MLogger.write( exception );
			return new String[ 0 ];
		}
		ArrayList sectionsList = new ArrayList( );
		StringBuffer temp = new StringBuffer( );
		int i = 0;
		int mode = 0;
		while (i < fileBuffer.length( )) {
			char currentChar = fileBuffer.charAt( i++ );
			switch( mode ) {
				case 0:
					if( currentChar == BEGIN_SECTION ) {
						mode = 1;
					}
					break;
				case 1:
					if( currentChar == END_SECTION ) {
						sectionsList.add( temp.toString( ) );
						temp = new StringBuffer( );
						mode = 0;
					} else {
						if (currentChar > ' ') {
							temp.append( (char)currentChar );
						}
					}
					break;
			}
		}
		String retVal[] = new String[ sectionsList.size( ) ];
		retVal = (String[])sectionsList.toArray( retVal );
		return retVal;
	}

	/**
	 * A missing file yields null rather than an empty array.
	 */
	public static String[] getTokenSection(String FileTarget) {
		int MAXSEZIONI = 128, indexOfTek = 0;
		String tokens[] = new String[MAXSEZIONI];
		File fileDaScrivere = new File(FileTarget);
		if (fileDaScrivere.exists()== true)
		{
			StringBuffer strBuf = new StringBuffer();
			try {
				FileReader readFile = new FileReader(fileDaScrivere);
				try {
				int testoLetto;
				while ((testoLetto = readFile.read()) != -1) {
					strBuf.append(((char)testoLetto));
				}
				} finally {
					readFile.close();
				}
			}
			catch (IOException exception)
			{
				MLogger.write(exception);
			}
			String TokenSegnapostoInizio = "[Sezione_";
			String FrasePulita = strBuf.toString();
			while ((indexOfTek < MAXSEZIONI) && (indexOfIgnoreCase(FrasePulita, TokenSegnapostoInizio) != -1))
			{
				tokens[indexOfTek] = new String("Mario");
				indexOfTek++;
			}
			String[] tmpTokens = new String[indexOfTek];
			for (int filtra=0; filtra< tmpTokens.length; filtra++)
				tmpTokens[filtra] = tokens[filtra];
			return tmpTokens;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Characters are compared ignoring case in place, so the returned index is one of source
	 * itself.
	 */
	public static int indexOfIgnoreCase(String source, String pattern) {
		return indexOfIgnoreCase(source, pattern, 0);
	}
	
	/**
	 * fromIndex is the offset where the search starts.
	 */
	public static int indexOfIgnoreCase(String source, String pattern, int fromIndex)
	{
		// A negative fromIndex starts the search at 0, and the loop stops once fewer than
		// pattern.length() characters remain. An empty pattern matches at the start position when
		// that position is within source.
		for (int i = Math.max(fromIndex, 0); i <= source.length() - pattern.length(); i++) {
			if (source.regionMatches(true, i, pattern, 0, pattern.length())) return i;
		}
		return -1;
	}
	
	/**
	 * The int is written as its decimal text, so -5 becomes "-5".
	 */
	public static void putIniInt(String fileINI, String Sezione, String ChiaveVal, int Value)
	{
		putIniString(fileINI, Sezione, ChiaveVal, Value + "");
	}
	
	/**
	 * Failures are logged, never thrown.
	 */
	public static void putIniString(String fileINI, String Sezione, String ChiaveVal, String Value ) {
		putIniString(fileINI, Sezione, ChiaveVal, Value, false);
	}
	
	/**
	 * Sets or adds one key and rewrites the whole file. The file is created first if missing.
	 * Failures are logged, or rethrown when raiseException is set.
	 */
	public static void putIniString(String fileINI, String Sezione, String ChiaveVal, String Value, boolean raiseException) {
		createFile(fileINI, raiseException);
		StringBuffer fileBuffer;
		try {
			fileBuffer = fileToStringBuffer( fileINI );
		} catch (FileNotFoundException exception) {
			if (raiseException) {
				throw new RuntimeException(exception.getMessage(), exception);
			} else {
				MLogger.write( exception );
				return;
			}
		}
		StringBuffer tempBuffer = new StringBuffer( fileBuffer.length( ) );
		MLineTokenizer fileLines = new MLineTokenizer( fileBuffer, TERMINATOR );
		String targetSection = BEGIN_SECTION + Sezione + END_SECTION;
		String line;
		// Mode 0 scans for the section header, mode 1 scans that section's lines for the key, and
		// mode 2 copies the rest unchanged once the value is written.
		final short ForSearchOfSection = 0, ForSearchOfToken = 1, forCopy = 2;
		short mode = 0;
		while( true ) {
			line = fileLines.getLineWithoutSpaces( );
			if( line == null ) {
				// At end of input there are three cases. If the section was never found, the
				// section and key are appended. If the section came last and the key was absent,
				// only the key is appended. After a replacement, nothing is added.
				if( mode == 0 ) {
					String newSection = BEGIN_SECTION + Sezione + END_SECTION;
					tempBuffer.append( newSection + TERMINATOR );
					String newToken = ChiaveVal + ASSIGNMENT + Value;
					tempBuffer.append( newToken + TERMINATOR );
				} else if( mode == 1 ) {
					String newToken = ChiaveVal + ASSIGNMENT + Value;
					tempBuffer.append( newToken + TERMINATOR );
				}
				try {
					stringBufferToFile( tempBuffer, fileINI );
				} catch (IOException exception) {
					if (raiseException) {
						throw new RuntimeException(exception.getMessage(), exception);
					} else {
						MLogger.write(exception);
					}
				}// fine riscrittura con aggiornamento file.
				break;
			}// Fine scrittura file con sezione come inizio file
			if( line.length( ) == 0 || line.charAt( 0 ) == BEGIN_COMMENT ) {
				// sto su commento o riga vuota: riscrivo la riga cosi' com'e'.
				tempBuffer.append( line + TERMINATOR );
				continue;
			}
			switch( mode ) {
				case ForSearchOfSection:
					// The header is written back with the caller's spelling of the section, so its
					// case in the file changes to match.
					if( line.equalsIgnoreCase( targetSection ) ) {
						tempBuffer.append( targetSection + TERMINATOR );
						mode = ForSearchOfToken;
						continue;
					} else {
						//I'm on another section: just write out the line
						tempBuffer.append( line + TERMINATOR );
						continue;
					}
				case ForSearchOfToken:
					//Ricerco il token
					if (!(line.charAt(0) == BEGIN_SECTION)) {
						//sono nella sezione giusta
						int assignmentIndex = line.indexOf( ASSIGNMENT );
						if (assignmentIndex == -1) {
							//le righe senza assegnazione vengono scartate
							continue;
						} else {
							String lineKey = line.substring( 0, assignmentIndex ).trim( );
							String lineValue = line.substring( assignmentIndex + 1 ).trim( );
							// Keys match after trimming and ignoring case, and the replacement
							// uses the caller's key spelling with no spaces around '='. For
							// example, "[Net]", "port = 1", "[Ui]" with section "net", key "PORT"
							// and value "2" becomes "[net]", "PORT=2", "[Ui]".
							if (lineKey.toUpperCase( ).equalsIgnoreCase( ChiaveVal.toUpperCase( ) ) ) {
								//trovato il token nella sezione giusta
								String newToken = ChiaveVal + ASSIGNMENT + Value;
								tempBuffer.append( newToken + TERMINATOR );
								mode = forCopy;
								continue;
							} else {
								tempBuffer.append( line + TERMINATOR );
								continue;
							}
						}//fine analisi tokenizzazione riga valore ...
					//FINE LETTURA RIGHE nel ForSearchOfToken
					} else {
						//sto su un'altra sezione! :( ...inserisco la nuova chiave in mezzo tra l'altra prima di essa..
						String newToken = ChiaveVal + ASSIGNMENT + Value;
						tempBuffer.append( newToken + TERMINATOR );
						tempBuffer.append( line + TERMINATOR );
						mode = forCopy;
						continue;
					}
				case forCopy:
					tempBuffer.append( line + TERMINATOR );
					continue;
			}//fine primo switch 
		}//fine analisi riga
	}
	
	/**
	 * Returns "" for an empty line or one made only of spaces and tabs; otherwise returns the line
	 * trimmed at both ends.
	 */
	private static String removeLeadingWhiteSpace( String line ) {
		boolean lineEncountered = false;
		while (!lineEncountered) {
			if (line.length( ) == 0) {
				lineEncountered = true;
			} else {
				char firstChar = line.charAt( 0 );
				if (firstChar != ' ' && firstChar != '\t') {
					lineEncountered = true;
					return line.trim( );
				} else {
					line = line.substring( 1 );
				}
			}
		}
		return "";
	}
	
	/**
	 * FileWriter replaces any existing content and encodes with the platform default charset. On
	 * an IOException the writer is closed if it was opened, and the exception is rethrown.
	 */
	public static void stringBufferToFile(StringBuffer f, String FileFinale) throws IOException {
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(FileFinale));
			int posiz = 0;
			while (posiz<f.length())
			{
				out.write((char)f.charAt(posiz)); 
				posiz++;
			}
			out.close();
		} catch (IOException exception) {
			if (out!= null) out.close();
			throw(exception);
		}
	}
}

/*
 * Holds shared constants: separator and marker characters, and fixed label texts.
 */
package net.brileria.mobiledesk;

public class MxADCommonDefine {
	
	/**
	 * Each char constant has its own value (1, 2, 3, 4, 5, 6, 11 and '-'), so code comparing a
	 * character against them can tell them apart; a new one should keep that.
	 */
	public static final char ADC_CAR_SEP = (char)2;
	
	public static final char ADC_CAR_SEPEL = (char)4;
	
	
	public static final char ADC_CAR_FINEEL = (char)5;
	
	public static final char ADC_CAR_UGUALE = (char)6;
	
	public static final char ADC_CAR_SPEGNI = '-';
	
	
	public static final char ADC_CAR_SEPRIGHE = (char)1;
	
	
	public static final char ADC_CAR_VALORE = (char)11;
	
	public static final char ADC_CAR_INIEL = (char)3;
	
	/**
	 * These Strings are compile-time constants, which Java inlines into each class that reads
	 * them, so a changed value only takes effect once those classes are recompiled too.
	 */
	public static final String ADC_ETI_RADICESEL = "Sel";
	public static final String ADC_ETI_RADICEPIVOT = "Pivot";
	
	public static final String ADC_ETI_VAR = "Variabile";
	public static final String ADC_ETI_DESCRX = "DescrAsseX";
	public static final String ADC_ETI_TIPOLOGIE = "Tipo";
	public static final String ADC_ETI_CAT = "Categoria";
	public static final String ADC_ETI_METRICA = "Metrica";
	public static final String ADC_ETI_CONFTIPO = "ConfrontoTipo";
	public static final String ADC_ETI_CONFADATA = "ConfrontoAData";
	public static final String ADC_ETI_CONFDADATA = "ConfrontoDaData";
	public static final String ADC_ETI_PROC = "Processo";
	public static final String ADC_ETI_COLONNE = "Colonne";
	public static final String ADC_ETI_RIGHE = "Righe";
	public static final String ADC_ETI_FORMULE = "Formule";
	public static final String ADC_ETI_TIPICONFR = "TipiConfronti";
	public static final String ADC_ETI_DEFAULTGRA = "DefaultGraf";
	public static final String ADC_ETI_TOTALI = "Totali";
	public static final String ADC_ETI_ADATA = "AData";
	public static final String ADC_ETI_DADATA = "DaData";
	public static final String ADC_ETI_TITOLICOL = "TitoliCol";
	public static final String ADC_ETI_TOTPROC = "TotProc"; 
	
	public static final String ADC_ETI_RADICEKEY = "key"; 
}

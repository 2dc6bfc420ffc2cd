/*
 * Holds one button's settings: the no-argument constructor makes a client button, and the full
 * constructor fills in keys, texts and flags and marks it a server button.
 */
package net.brileria.mobiledesk;

/**
 * Orders buttons by number. compareTo returns 0 for equal numbers.
 */
public class MButtonDescription implements Comparable {
	boolean attivo = false;
	boolean acceso = false;
	int number = 0;
	/**
	 * TYPE_CLIENT is 1 and TYPE_SERVER is 2; only the two constructors set this field.
	 */
	int type = TYPE_CLIENT;
	boolean isRepeatSupported = false;
	String serverType;
	String corto = null;
	String lungo = null;
	String multiple = null;
	int tasto = 0x00;
	public String descrizione = null;
	
	
        //VK Code + VK String
        int vk_code=0;
        String vk_string;

	private boolean visibile;
	public static final int TYPE_CLIENT = 1;
	public static final int TYPE_SERVER = 2;
	
	public MButtonDescription() {
		type = TYPE_CLIENT;
	}
	
	public MButtonDescription(int e_tasto,
                            boolean e_visibile,
                            boolean e_attivo, 
                            String e_corto,
                            String e_lungo, 
                            boolean e_acceso, 
                            String e_descrizione, 
                            int p_keycode,
                             String p_keyname,
                             boolean p_isRepeatSupported
                            ) {
		tasto = e_tasto;
		visibile = e_visibile;
		attivo = e_attivo;
		corto = e_corto;
		lungo = e_lungo;
		acceso = e_acceso;
		descrizione = e_descrizione;
                vk_code = p_keycode;
                vk_string = p_keyname;
                isRepeatSupported = p_isRepeatSupported;
		type = TYPE_SERVER;
	}
	
	public int compareTo(Object other) {
		int otherNumber = ((MButtonDescription) other).number;
		// Uses comparisons rather than subtraction, so the result is always -1, 0 or 1; for
		// example, number 3 against 7 gives -1.
		return number > otherNumber?1:(number < otherNumber?-1:0);
	}
	
	/**
	 * Only TYPE_CLIENT counts as a client; any other type value makes isServerButton true.
	 */
	public boolean isClientButton(){
		if (type == TYPE_CLIENT)
			return true;
		else
			return false;
	}
	
	public boolean isServerButton(){
		return !isClientButton();
	}
	
	public boolean isVisibile(){
		return visibile;
	}
	
	public void setVisibile(boolean value){
		visibile = value;
	}
	
	
	public String getKeyTextForButton() {
		// An empty corto falls back to lungo; for example, corto "" and lungo "Enter" gives
		// "Enter". corto must not be null here.
		return corto.compareTo("") != 0?corto:lungo;
	}
	
	public String getKeyTextForList() {
		// The mirror of getKeyTextForButton: prefers lungo and uses corto only when lungo is
		// empty, so lungo must not be null.
		return lungo.compareTo("") != 0?lungo:corto;
	}
}

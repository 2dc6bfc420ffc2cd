package net.brileria.mobiledesk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The key names that the keyboard job turns into the bytes sent to the server. */
public class MxKeyboardTest {

    @Test
    public void keyNamesGiveTheirServerBytes() {
        assertArrayEquals(new int[] {27, 'k', 1}, MxKeyboard.getBytesFromKeyName("Invio"));
        assertEquals("Invio", MxKeyboard.getKeyNameFromKeyCode(MxKeyboard.MK_RETURN));
        assertArrayEquals(new int[] {3}, MxKeyboard.getBytesFromKeyName(MxKeyboard.getKeyNameForCtrlChar('c')));
        assertNull(MxKeyboard.getBytesFromKeyName(MxKeyboard.getKeyNameForAltChar('1')));
    }
}

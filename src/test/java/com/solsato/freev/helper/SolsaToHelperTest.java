/*
 * Checks one round trip through SolsaToHelper on the Robolectric application: the store starts
 * empty, then holds one inserted token whose fields read back, then is empty again after delete,
 * so each assertion depends on the calls before it.
 */
package com.solsato.freev.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solsato.freev.pojo.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SolsaToHelperTest {

    @Test
    public void storesCountsReadsAndDeletesTheToken() {
        SolsaToHelper helper = new SolsaToHelper(RuntimeEnvironment.getApplication());
        assertEquals(0, helper.getTokenCount());
        // When nothing is stored, get_Token still returns an object, with a null token.
        assertNull(helper.get_Token().getToken());

        Token token = new Token();
        token.setToken("token-one");
        token.setAc_name("one@gmail.com");
        helper.insertToken(token);
        assertEquals(1, helper.getTokenCount());
        assertEquals("token-one", helper.get_Token().getToken());
        assertEquals("one@gmail.com", helper.get_Token().getAc_name());

        helper.delete();
        assertEquals(0, helper.getTokenCount());
    }
}

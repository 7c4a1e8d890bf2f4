/*
 * Checks VerifyUtil's validators, each of which returns null for an accepted value and a non-null
 * message for a rejected one, together with its isEmpty and notEmpty helpers.
 */
package com.lorvonor.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VerifyUtilTest {

    @Test
    public void eachCheckPassesAGoodValueAndNamesTheFaultOfABadOne() {
        assertNull(VerifyUtil.verifyEmail("player.one@example.com"));
        // An address whose domain has no dot after the at sign must be rejected.
        assertNotNull(VerifyUtil.verifyEmail("player.one@example"));
        assertNull(VerifyUtil.verifyPassword("secret12"));
        assertNotNull(VerifyUtil.verifyPassword("12345"));
        assertNull(VerifyUtil.verifyCaptcha("482913"));
        assertNotNull(VerifyUtil.verifyCaptcha("48 29"));
        assertNull(VerifyUtil.verifyUsername("player_1"));
        assertNotNull(VerifyUtil.verifyUsername("a b"));
        assertNull(VerifyUtil.validateMobile("+8613800138000"));
        assertNotNull(VerifyUtil.validateMobile("phone"));
        assertNull(VerifyUtil.validateName("Player"));
        // A name of only spaces counts as missing, not as a valid name.
        assertNotNull(VerifyUtil.validateName("   "));
        assertNull(VerifyUtil.verifyConfirmPassword("secret12", "secret12"));
        assertNotNull(VerifyUtil.verifyConfirmPassword("secret12", "secret13"));
        // A null second value must give a message rather than throw.
        assertNotNull(VerifyUtil.verifyMatch("secret12", null));
        assertTrue(VerifyUtil.notEmpty("x"));
        assertFalse(VerifyUtil.notEmpty(""));
        assertTrue(VerifyUtil.isEmpty(null));
    }
}

/*
 * Asserts that Log reports logging as disabled.
 */
package com.lanvetix.ingresss.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LogTest {

    @Test
    public void loggingIsOff() {
        assertFalse(Log.loggingEnabled());
    }
}

package com.evdevo.warehouseterminal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : TestTerminal() {
    @Test
    fun startConnectsAndDrawsTheFirstScreen() {
        hold = true
        queue(input("WELCOME"))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("Connecting...|127.0.0.1|->", shown())
        hold = false
        val opening = nextRequest()
        assertEquals(prefs().getString("UUID", null), opening.sessionID)
        assertEquals(com.bridatra.networking.SendInputRequest.ReqCase.REQ_NOT_SET, opening.reqCase)
        assertTrue(shown(), shown().contains("WELCOME"))
    }
}

/*
 * Sends one SMS synchronously through the gateway interface to the stub server and checks the 200
 * answer and the logged number, userkey and text.
 */
package com.evnotro.bnpcampaign

import org.junit.Assert.assertEquals
import org.junit.Test

class SmsGatewayTest : AppTest() {
    @Test
    fun sendSmsReachesTheGatewayWithItsFourFields() {
        val reply = getInterfaceServiceSms().sendSms("campaign-key", "secret", "081234567890", "Terima kasih").execute()
        assertEquals(200, reply.code())
        serverLogged("SMS to 081234567890 (userkey campaign-key): Terima kasih")
    }
}

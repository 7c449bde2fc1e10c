package com.evnotro.bnpcampaign

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs stubs/server/campaign_server.py on a free loopback port and points the app's
 * bnpcampaign.server.url and bnpcampaign.sms.url settings at it; its log lines are kept in [log].
 */
class StubServer {
    private val process: Process = ProcessBuilder(
        "python3", System.getProperty("campaign.server.script", "stubs/server/campaign_server.py"), "--port", "0"
    ).redirectError(ProcessBuilder.Redirect.appendTo(File("target/campaign-server.log"))).start()
    val log = CopyOnWriteArrayList<String>()
    val url: String

    init {
        val lines = process.inputStream.bufferedReader()
        val first = lines.readLine() ?: error("the campaign server did not start")
        url = "http://127.0.0.1:" + first.substringAfterLast(' ') + "/"
        Thread { lines.forEachLine { log.add(it) } }.apply { isDaemon = true }.start()
        System.setProperty("bnpcampaign.server.url", url)
        System.setProperty("bnpcampaign.sms.url", url)
    }

    fun stop() {
        process.destroy()
    }
}

/*
 * Runs stubs/backend/FentenoBackend.java with this JVM's java launcher on port 0. Construction
 * blocks until the process prints its first line, and url is taken from the first "http" in that
 * line. Callers must call stop().
 */
package io.fenteno

import java.io.BufferedReader
import java.io.InputStreamReader

/** The backend stand-in (stubs/backend) as a child process on a free loopback port, for one test class. */
class BackendStandIn {
    private val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "stubs/backend/FentenoBackend.java", "0", "stubs/backend/data.json").redirectErrorStream(true).start()

    /** The address the stand-in prints once it accepts requests. */
    val url: String = BufferedReader(InputStreamReader(process.inputStream)).readLine().let { it.substring(it.indexOf("http")) }

    fun stop() = process.destroy()
}

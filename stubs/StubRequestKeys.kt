// Stand-in for the host's Request keys from Profiles: reads them from `requests.properties` in the
// project folder at every read, so a value changed in that file while a flow waits is seen.
package stubs

import dsl.RequestKeys
import java.io.File
import java.util.Properties

class StubRequestKeys(private val projectRoot: File) : RequestKeys {
    override fun read(key: String): String? =
        File(projectRoot, "requests.properties").reader().use { Properties().apply { load(it) } }.getProperty(key)
}

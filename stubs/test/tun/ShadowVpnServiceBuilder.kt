// Stand-in for the host's tun device, which Robolectric's VpnService.Builder can't make: the
// builder takes its settings as given, and establish() returns the reading end of a real pipe
// whose descriptor answers detachFd. Registered for every run in robolectric.properties.
package tun

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.channels.Pipe
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int) = builder

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int) = builder

    @Implementation
    protected fun addDnsServer(address: String) = builder

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val pipe = Pipe.open()
        // Both ends stay reachable, so the JVM never closes the descriptor that the engine owns.
        tunnels.add(pipe)
        val source = pipe.source()
        val fd = source.javaClass.getDeclaredField("fdVal").apply { isAccessible = true }.getInt(source)
        val placeholder = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY)
        return object : ParcelFileDescriptor(placeholder) {
            override fun getFd() = fd

            // As on Android, a detached object owns no descriptor any more.
            override fun detachFd() = fd.also { placeholder.close() }
        }
    }

    companion object {
        /** Each tun device made, in order; its sink is the network side of the device. */
        val tunnels = mutableListOf<Pipe>()
    }
}

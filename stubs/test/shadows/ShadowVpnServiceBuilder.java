// Stand-in for the VPN device under Robolectric, which has none: the String overloads take numeric
// addresses, and establish() gives the read end of a pipe whose write end a test can reach to send
// packets in, or null when a test makes it refuse.
package shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.InetAddress;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static boolean refuse;
    /** The write end of the last tunnel: what is written here comes out of the tunnel. */
    public static ParcelFileDescriptor packetsIn;
    /** The read end of the last tunnel, which the service holds. */
    public static ParcelFileDescriptor tunnel;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Android's establish() returns a tunnel interface's descriptor, or null if the app is not
        // prepared. Here it returns a pipe's read end, or null only when refuse is set.
        if (refuse) return null;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        packetsIn = pipe[1];
        return tunnel = pipe[0];
    }

    public static void reset() {
        refuse = false;
        packetsIn = tunnel = null;
    }
}

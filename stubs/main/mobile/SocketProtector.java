// Stand-in for the VPN engine library's callback type (no registry serves the engine): the
// engine hands each socket it opens to goProtect so the socket's traffic bypasses the tunnel.
package mobile;

public interface SocketProtector {
    void goProtect(long fd) throws Exception;
}

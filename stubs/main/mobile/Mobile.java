// Stand-in for the VPN engine library and its server, which no registry serves. It reaches no
// server: run() reads the packets that come out of the tunnel and counts their bytes as upload,
// and sends nothing back. It is connecting until the first packet, then connected.
package mobile;

import java.io.FileInputStream;

public abstract class Mobile {
    /** The ad flags the server would send; 0 (no ads) unless a test sets it. */
    public static long mode;

    /** The proxy kept for the next run: type, address, port, user name, password. */
    public static String[] proxy;

    private static SocketProtector protector;
    private static volatile boolean stopped;
    private static volatile long state, up, down, connectedAt;
    private static Thread runner;

    public static void protectConnections(String dns, SocketProtector socketProtector) {
        protector = socketProtector;
    }

    /** Kept for the run that follows; type is "", HTTP, SOCKS4 or SOCKS5. */
    public static void setProxy(String type, String address, String port, String username, String password) {
        proxy = new String[] {type, address, port, username, password};
    }

    /** Blocks until stop() or an interrupt. */
    public static void run(String session, long fd, long mtu, String filesDir, String clientIp,
                           String serverIp, String dns1, String dns2) throws Exception {
        synchronized (Mobile.class) {
            runner = Thread.currentThread();
            stopped = false;
            up = down = 0;
            state = 1;
        }
        byte[] packet = new byte[(int) mtu];
        try (FileInputStream tunnel = new FileInputStream("/proc/self/fd/" + fd)) {
            while (!stopped) {
                if (tunnel.available() > 0) {
                    up += tunnel.read(packet);
                    if (state == 1) {
                        connectedAt = System.currentTimeMillis();
                        state = 2;
                    }
                } else {
                    Thread.sleep(20);
                }
            }
        } finally {
            synchronized (Mobile.class) {
                state = 0;
                runner = null;
                Mobile.class.notifyAll();
            }
        }
    }

    /** 0 stopped, 1 connecting, 2 connected. */
    public static long connState() {
        return state;
    }

    public static String getUp() {
        return size(up);
    }

    public static String getDown() {
        return size(down);
    }

    private static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return bytes / 1024 + " KB";
        return bytes / (1024 * 1024) + " MB";
    }

    /** Whole seconds connected in the current run, 0 when none runs. */
    public static long getSec() {
        return state == 2 ? (System.currentTimeMillis() - connectedAt) / 1000 : 0;
    }

    public static long getMode() {
        return mode;
    }

    /** Ends run() and returns at once. */
    public static void stop() {
        stopped = true;
    }

    /** Waits until run() has returned. */
    public static synchronized void stopWait() {
        while (runner != null) {
            try {
                Mobile.class.wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

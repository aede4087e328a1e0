/*
 * Tracks receive state for one socket. A volatile hasData flag is reset by each new receive. The
 * guest's timeout is stored and applied by setupTimeout to whichever server or datagram socket the
 * instance was built with. hasTimeoutExpired compares elapsed milliseconds against the stored
 * timeout.
 */
package valvirel.host.misc;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.SocketException;

/**
 * The receive state of one socket or channel backend: whether the current receive has its data,
 * and the timeout the guest asked for.
 */
public final class SocketUtils
{
    /**
     * Set once the current receive (or accept) has its data; a new receive clears it.
     */
    public volatile boolean hasData;

    private final ServerSocket serverSocket;
    private final DatagramSocket datagramSocket;
    private int userTimeout;

    public SocketUtils()
    {
        this(null, null);
    }

    public SocketUtils(final ServerSocket serverSocket)
    {
        this(serverSocket, null);
    }

    public SocketUtils(final DatagramSocket datagramSocket)
    {
        this(null, datagramSocket);
    }

    /**
     * At most one socket is set; with neither, setupTimeout only records the value.
     */
    private SocketUtils(final ServerSocket serverSocket, final DatagramSocket datagramSocket)
    {
        this.serverSocket = serverSocket;
        this.datagramSocket = datagramSocket;
    }

    /**
     * A receive that begins has no data yet; the end of one changes nothing.
     */
    public void setReceiving(final Thread thread, final boolean receiving)
    {
        if (receiving)
        {
            // hasData is volatile, so other threads see this reset without locking.
            hasData = false;
        }
    }

    /**
     * @return the guest's SO_TIMEOUT in milliseconds, 0 for none
     */
    public int getUserTimeout()
    {
        return userTimeout;
    }

    public boolean hasTimeoutExpired(final long elapsed)
    {
        // A timeout of 0 means none, so it never expires. With 500, an elapsed time of 499 has not
        // expired and 500 has.
        return userTimeout > 0 && elapsed >= userTimeout;
    }

    /**
     * Keeps the guest's timeout and sets it on the socket, whose blocking call then ends with a
     * SocketTimeoutException.
     */
    public void setupTimeout(final int timeout) throws SocketException
    {
        userTimeout = timeout;
        if (serverSocket != null)
        {
            // userTimeout is stored before this call, so if setSoTimeout throws SocketException
            // the field already holds the new value.
            serverSocket.setSoTimeout(timeout);
        }
        else if (datagramSocket != null)
        {
            datagramSocket.setSoTimeout(timeout);
        }
    }
}

// Stand-in for the container VM's guest enum of java.net.StandardSocketOptions.
package valvirel.host.net;

public enum StandardSocketOptionsEnum {
  IP_MULTICAST_IF, IP_MULTICAST_LOOP, IP_MULTICAST_TTL, IP_TOS, SO_BROADCAST, SO_KEEPALIVE, SO_LINGER, SO_RCVBUF,
  SO_REUSEADDR, SO_REUSEPORT, SO_SNDBUF, TCP_NODELAY
}

/*
 * Keeps one discovery endpoint per local IPv4 address in a static registry. open creates or reuses
 * the endpoint, find looks it up, and setListener(null) closes its sockets and drops it. Each
 * socket gets a daemon thread that receives datagrams and passes them to handle, which filters
 * them by the current searchTypes and reports to the listener. search sends the M-SEARCH messages
 * and schedules the done callback on one shared daemon Timer. The registry, the timer and every
 * listener call are guarded by the Ssdp class lock, so callbacks never run in parallel.
 */
package com.lorsalor.upnp.device;

import com.lorsalor.http.HttpHeaders;
import com.lorsalor.util.ServerNames;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SSDP discovery on one local IPv4 address. The search socket is bound to that address: it sends
 * M-SEARCH on the address's interface and receives the unicast answers. When the interface
 * supports multicast, a second socket joins 239.255.255.250:1900 there for NOTIFY ssdp:alive and
 * ssdp:byebye. An interface without multicast (loopback) is searched by unicast M-SEARCH to port
 * 1900 of the address itself. Only messages whose ST or NT is one of the open types are passed on.
 */
public class Ssdp {

	public interface Listener {
		public void onFound(Response response);
		public void onByeBye(Response response);
	}

	public interface SearchListener {
		/**
		 * Called once per search, when the MX window has passed.
		 */
		public void onSearchDone();
	}

	public static class Response {
		/** The UUID from the USN, without the "uuid:" prefix and the type after "::". */
		public String uuid;
		public String location;
		/** ST of a search answer or NT of a NOTIFY. */
		public String searchType;

		@Override
		public String toString() {
			return uuid + " " + searchType + " " + location;
		}
	}

	private static final String GROUP = "239.255.255.250";
	private static final int PORT = 1900;
	/** Seconds a device may wait before answering a search. */
	private static final int MX = 3;

	/**
	 * Guarded by the Ssdp class lock.
	 */
	private static final HashMap<Inet4Address, Ssdp> instances = new HashMap<Inet4Address, Ssdp>();
	/**
	 * Created by the first search and shared by all instances; no code here cancels it.
	 */
	private static Timer timer;

	private final Inet4Address address;
	private final MulticastSocket socket;
	private MulticastSocket notifySocket;
	private final boolean multicast;
	/**
	 * Volatile because receive threads read it without the lock while open may replace it.
	 */
	private volatile String[] searchTypes;
	/**
	 * Read and written only under the class lock.
	 */
	private Listener listener;

	private Ssdp(Inet4Address address) throws IOException {
		this.address = address;
		NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
		// An address with no known interface is treated as able to multicast.
		multicast = networkInterface == null || networkInterface.supportsMulticast();
		// Port 0 picks a free ephemeral port, and search answers come back to it.
		socket = new MulticastSocket(new InetSocketAddress(address, 0));
		if (networkInterface != null) {
			// Sets the interface that outgoing multicast M-SEARCH leaves from.
			socket.setNetworkInterface(networkInterface);
		}
		if (multicast) {
			// Bound to the group address, so port 1900 stays free for unicast listeners on this
			// host. Without it, searching still works.
			try {
				notifySocket = new MulticastSocket(new InetSocketAddress(GROUP, PORT));
				// With a null interface, joinGroup falls back to the socket's default interface.
				notifySocket.joinGroup(new InetSocketAddress(GROUP, PORT), networkInterface);
				startReceiving(notifySocket);
			} catch (IOException e) {
				Logger.getLogger(ServerNames.serverName).log(Level.WARNING, "Ssdp: no NOTIFY on " + address, e);
				if (notifySocket != null) {
					notifySocket.close();
					notifySocket = null;
				}
			}
		}
		// The search socket starts receiving whether or not the notify socket opened.
		startReceiving(socket);
	}

	/**
	 * Returns the Ssdp of this address, opening its sockets on first use, and sets the types its
	 * messages are filtered to.
	 */
	public static synchronized Ssdp open(Inet4Address address, String[] searchTypes) throws IOException {
		Ssdp ssdp = instances.get(address);
		if (ssdp == null) {
			ssdp = new Ssdp(address);
			instances.put(address, ssdp);
		}
		// Instances are shared per address, so each open replaces the filter for every holder of
		// this instance.
		ssdp.searchTypes = searchTypes;
		return ssdp;
	}

	/**
	 * @return the open Ssdp of this address, or null
	 */
	public static synchronized Ssdp find(Inet4Address address) {
		return instances.get(address);
	}

	/**
	 * A null listener stops listening: the sockets are closed and the address is forgotten, so a
	 * later open starts afresh.
	 */
	public void setListener(Listener listener) {
		synchronized (Ssdp.class) {
			this.listener = listener;
			if (listener == null) {
				// Removes the entry only while it is still this instance, so an already-closed
				// Ssdp cannot evict a newer one for the same address.
				if (instances.get(address) == this) {
					instances.remove(address);
				}
				// Closing makes receive throw in the threads; their catch sees isClosed and ends
				// without logging.
				socket.close();
				if (notifySocket != null) {
					notifySocket.close();
				}
			}
		}
	}

	/**
	 * Sends one M-SEARCH per type; searchListener is told when the MX window has passed.
	 */
	public void search(final SearchListener searchListener, String[] types) throws IOException {
		// The sends happen outside the lock; a send failure throws before the timer is scheduled,
		// so onSearchDone is not called for that search.
		for (String type : types) {
			if (multicast) {
				send(GROUP, type);
			} else {
				send(address.getHostAddress(), type);
			}
		}
		synchronized (Ssdp.class) {
			if (timer == null) {
				timer = new Timer("Ssdp", true);
			}
			// The delay is 3 * 1000 + 500 = 3500 ms, the MX window plus half a second of slack.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (Ssdp.class) {
						// Runs under the class lock, so it never overlaps onFound or onByeBye.
						searchListener.onSearchDone();
					}
				}
			}, MX * 1000 + 500);
		}
	}

	private void send(String host, String type) throws IOException {
		// Lines end in CRLF and a blank line closes the request; ISO-8859-1 writes each char as
		// one byte.
		byte[] message = ("M-SEARCH * HTTP/1.1\r\n"
				+ "HOST: " + host + ":" + PORT + "\r\n"
				+ "MAN: \"ssdp:discover\"\r\n"
				+ "MX: " + MX + "\r\n"
				+ "ST: " + type + "\r\n"
				+ "\r\n").getBytes("ISO-8859-1");
		// In the unicast case host is this machine's own address, so the request goes to port 1900
		// locally.
		socket.send(new DatagramPacket(message, message.length, new InetSocketAddress(host, PORT)));
	}

	private void startReceiving(final MulticastSocket from) {
		Thread thread = new Thread("Ssdp " + address.getHostAddress()) {
			@Override
			public void run() {
				// A datagram longer than 2048 bytes is cut to that length.
				byte[] buffer = new byte[2048];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					while (true) {
						// Reset every time, because receive shrinks the packet length to the size
						// of the last datagram.
						packet.setLength(buffer.length);
						from.receive(packet);
						handle(new String(buffer, 0, packet.getLength(), "ISO-8859-1"));
					}
				} catch (IOException e) {
					if (!from.isClosed()) {
						Logger.getLogger(ServerNames.serverName).log(Level.WARNING, "Ssdp.receive() " + address, e);
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Search answers (HTTP/1.1 200) and NOTIFY alive count as found, NOTIFY byebye as gone; other
	 * messages, such as M-SEARCH from other control points, are ignored.
	 */
	private void handle(String message) {
		HttpHeaders headers = new HttpHeaders(message);
		// NOTIFY messages carry NT and search answers carry ST; any other message is dropped
		// before either is looked up.
		boolean notify = message.startsWith("NOTIFY");
		if (!notify && !message.startsWith("HTTP/")) {
			return;
		}
		String type = headers.getHeader(notify ? "NT" : "ST");
		String usn = headers.getHeader("USN");
		// With searchTypes null or empty every message is dropped; types are compared exactly
		// after trimming, case included.
		if (type == null || usn == null || searchTypes == null || !Arrays.asList(searchTypes).contains(type.trim())) {
			return;
		}
		Response response = new Response();
		response.searchType = type.trim();
		usn = usn.trim();
		// For example "uuid:1234::upnp:rootdevice" gives "1234"; a USN without "::" is taken
		// whole.
		int end = usn.indexOf("::");
		response.uuid = end < 0 ? usn : usn.substring(0, end);
		if (response.uuid.startsWith("uuid:")) {
			response.uuid = response.uuid.substring("uuid:".length());
		}
		String location = headers.getHeader("LOCATION");
		response.location = location == null ? null : location.trim();

		synchronized (Ssdp.class) {
			if (listener != null) {
				// Any NTS other than ssdp:byebye, or none at all, counts as found, and search
				// answers are always reported as found.
				if (notify && "ssdp:byebye".equals(trim(headers.getHeader("NTS")))) {
					listener.onByeBye(response);
				} else {
					listener.onFound(response);
				}
			}
		}
	}

	private static String trim(String value) {
		return value == null ? null : value.trim();
	}
}

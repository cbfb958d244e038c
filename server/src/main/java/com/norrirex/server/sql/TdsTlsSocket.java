package com.norrirex.server.sql;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The client's socket as TLS sees it: during the handshake its records travel inside PRELOGIN
 * packets, after it they go on the socket as they are.
 */
class TdsTlsSocket extends Socket {

	private final Socket socket;
	private final short spid;
	private volatile boolean handshake = true;
	private int left = 0;
	private final ByteArrayOutputStream flight = new ByteArrayOutputStream();

	private TdsTlsSocket(Socket socket, short spid) {
		this.socket = socket;
		this.spid = spid;
	}

	/**
	 * Does the server's side of the TLS handshake over the client's socket and returns the TLS
	 * socket.
	 */
	static SSLSocket handshake(SSLSocketFactory factory, Socket socket, short spid) throws IOException {
		TdsTlsSocket proxy = new TdsTlsSocket(socket, spid);
		SSLSocket ssl = (SSLSocket) factory.createSocket(proxy, socket.getInetAddress().getHostAddress(),
				socket.getPort(), false);
		ssl.setUseClientMode(false);
		// TDS 7 clients end the handshake on the server's Finished, which TLS 1.2 sends last.
		ssl.setEnabledProtocols(new String[] { "TLSv1.2" });
		ssl.startHandshake();
		proxy.send();
		proxy.handshake = false;
		return ssl;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (!handshake) {
					return in.read(b, off, len);
				}
				while (left == 0) {
					send();
					byte[] header = new byte[TdsOutput.HEADER];
					in.readFully(header);
					left = (((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - TdsOutput.HEADER;
				}
				int n = in.read(b, off, Math.min(len, left));
				left -= Math.max(n, 0);
				return n;
			}
		};
	}

	/**
	 * During the handshake, the records TLS writes are kept until it reads: the client takes a
	 * flight of the handshake as one PRELOGIN message.
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		OutputStream out = socket.getOutputStream();
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (handshake) {
					flight.write(b, off, len);
				} else {
					out.write(b, off, len);
				}
			}

			@Override
			public void flush() throws IOException {
				if (!handshake) {
					out.flush();
				}
			}
		};
	}

	/** Sends the kept records in PRELOGIN packets of at most 4096 bytes. */
	private void send() throws IOException {
		byte[] data = flight.toByteArray();
		flight.reset();
		OutputStream out = socket.getOutputStream();
		for (int off = 0, id = 1; off < data.length; off += 4096 - TdsOutput.HEADER, id++) {
			int len = Math.min(data.length - off, 4096 - TdsOutput.HEADER) + TdsOutput.HEADER;
			boolean eom = off + len - TdsOutput.HEADER == data.length;
			out.write(new byte[] { SqlSession.PRELOGIN, (byte) (eom ? 1 : 0), (byte) (len >> 8), (byte) len,
					(byte) (spid >> 8), (byte) spid, (byte) id, 0 });
			out.write(data, off, len - TdsOutput.HEADER);
		}
		out.flush();
	}

	@Override
	public boolean isConnected() {
		return socket.isConnected();
	}

	@Override
	public boolean isClosed() {
		return socket.isClosed();
	}

	@Override
	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	@Override
	public int getPort() {
		return socket.getPort();
	}

	@Override
	public int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	@Override
	public synchronized void close() throws IOException {
		socket.close();
	}
}

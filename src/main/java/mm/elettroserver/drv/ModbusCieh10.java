/*
 * Controls a networked relay board over Modbus TCP by delegating to ModbusTcp_client. The output
 * relays are read and written as one register, and eight discrete inputs are read into a single
 * int. The static discovery methods find boards by UDP broadcast, collecting MAC-to-IP pairs from
 * replies until no packet arrives for three seconds. udp_server is a separate endless loop that
 * answers each datagram with the current date text.
 */
package mm.elettroserver.drv;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ModbusCieh10 extends ModbusInterface {

	private static Logger log = Logger.getLogger(ModbusCieh10.class.getName());

	public ModbusCieh10(
			String   pe_plc_nome,       // nome plc su db
			String   ctrladdress        // indirizzo controller
	)
	throws Exception {
		log.info("new ModbusCieh10 "+pe_plc_nome);
		this.modbusTcp_client = new ModbusTcp_client(ctrladdress);
	}

	ModbusTcp_client modbusTcp_client = null; // il connettore

	/**
	 * Start address of the 8 discrete inputs read by getInputRegister.
	 */
	private static int REGISTER_INPUT_RELAY = 0x0000;

	/**
	 * Register address of the output relays; each bit is one relay.
	 */
	private static int REGISTER_OUTPUT_RELAY = 0x0008;

	public int getOutputRegister() throws Exception {
		return modbusTcp_client.read_register(REGISTER_OUTPUT_RELAY);
	}

	public void setOutputRegister(
			int                          bit_value,
			HashMap<Integer,Integer>     rele_pren_inv_map  // cache rele_id -> rele_pren_inv
	) throws Exception {
		// bit_value replaces the whole register, so callers must pass the bits of every relay, not
		// just the one that changed.
		modbusTcp_client.write_register(REGISTER_OUTPUT_RELAY, bit_value);
	}

	public int getInputRegister() throws Exception {
		return modbusTcp_client.read_discrete_input(REGISTER_INPUT_RELAY, 8);
	}

	public void close_plc() throws Exception {
		log.fine("ModbusCieh10 close");
		modbusTcp_client.close_socket();
	}

	/** Discovery dei CIE all'indirizzo 255.255.255.255
	 * 
	 * @return MAC ID to IP address
	 * @throws Exception
	 */
	public static Map<String, String> discovery_cie_h10() throws Exception {
		// Port 50005 is used both as the local bind port and as the broadcast destination.
		return discovery_cie_h10(50005);
	}

	private static final int DISCOVERY_TIMEOUT_SECS = 3;

	/** Discovery dei CIE
	 * 
	 * @param  remoteport
	 * @return MAC ID to IP address
	 * @throws Exception
	 */
	private static Map<String, String> discovery_cie_h10(int remoteport) throws Exception {
		log.info("discovery_cie_h10 at "+remoteport);
		Map<String, String> macmap = new HashMap<String, String>(); // MAC ID to IP address
		// Binding the local socket to the same port lets replies sent back to that port be
		// received; creation fails if another socket already holds it.
		DatagramSocket sock = new DatagramSocket(remoteport);
		sock.setSoTimeout(1000*DISCOVERY_TIMEOUT_SECS);

		DatagramPacket packet = null;
		try {
			byte[] send_header_2011 = new byte[]{(byte)0x2a,(byte)0x76,     (byte)0x4E, (byte)0x01, (byte)0x10, (byte)0x01, (byte)0x01};
			byte[] send_header_2024 = new byte[]{(byte)0x2a,(byte)0x76,(byte)0x4E, (byte)0x01, (byte)0x33, (byte)0x01, (byte)0x01};
			byte[] send_header = send_header_2024;
			byte[] buf = new byte[32];
			// Builds a 32-byte request: the chosen header is copied into the first bytes and the
			// rest stay zero.
			for (int ii=0; ii<32 && ii<buf.length; ii++) {
				if (ii%32 < send_header.length) {
					buf[ii] = send_header[ii%32];
				} else {
					buf[ii] = (byte)0x00;
				}
			}
			// -Delettroserver.discovery.addr=host:port sends the discovery elsewhere than the broadcast
			String[] dest = System.getProperty("elettroserver.discovery.addr", "255.255.255.255:" + remoteport).split(":");
			packet = new DatagramPacket(buf,  buf.length, InetAddress.getByName(dest[0]), Integer.parseInt(dest[1]));
			log.info("send 4 packet to "+packet.getSocketAddress());
			System.out.println("Discovery PLC ...");
			// Repeated sends can draw repeated replies; these collapse into one entry because
			// macmap is keyed by MAC.
			sock.send(packet);
			sock.send(packet);
			sock.send(packet);
			sock.send(packet);
		} catch (Exception exc) {
			// The socket is closed before rethrowing so the port is released on a send failure.
			sock.close();
			log.severe("discovery_cie_h10 failure "+exc);
			throw new Exception("discovery_cie_h10 failure "+exc);
		}
		// The loop ends only on a receive timeout. The three-second limit applies to each receive,
		// so a steady stream of packets keeps discovery running.
		while (true) {
			try {
				byte[] recv_buf = new byte[1500];
				int rlen = 0;
				// Reuses the sent packet object; setData gives it a fresh 1500-byte buffer, so
				// each reply is read from offset 0 and the reply length is taken from getLength.
				packet.setData(recv_buf);
				log.fine("wait receivePacket");
				sock.receive(packet);
				rlen = packet.getLength();
				// Replies shorter than 16 bytes are skipped because the MAC is read from bytes 10
				// to 15.
				if (rlen < 16) {
					continue;
				}
				byte[] recv_header_2011 = new byte[]{(byte)0x2a,(byte)0x76,     (byte)0x4E, (byte)0x01, (byte)0x02};
				byte[] recv_header_2024 = new byte[]{(byte)0x2a,(byte)0x76,     (byte)0x4E, (byte)0x01, (byte)0x33};
				byte[] recv_header = new byte[]{(byte)0x2a,(byte)0x76, (byte)0x4E, (byte)0x01};
				int ii = 0;
				// Only the four prefix bytes are compared; ii equals the prefix length only when
				// all four match.
				for (ii=0; ii<recv_header.length; ii++) {
					if (recv_buf[ii] != recv_header[ii]) {
						break;
					}
				}
				if (ii==recv_header.length) {
					log.fine("receive from "+packet.getSocketAddress()+" rlen="+rlen);
					// The byte right after the prefix, index 4, is logged as the device version.
					String cie_ver = String.format("0x%02x", recv_buf[ii]);
					String ip_addr = packet.getAddress().getHostAddress();
					// %02x on a Byte prints negative values as unsigned, so bytes 00 1a 2b 3c 4d
					// -2 give "00:1a:2b:3c:4d:fe".
					String mac_addr = String.format("%02x:%02x:%02x:%02x:%02x:%02x",
							recv_buf[10],
							recv_buf[11],
							recv_buf[12],
							recv_buf[13],
							recv_buf[14],
							recv_buf[15] );
					// All-zero MACs are ignored; a later reply for the same MAC overwrites the
					// earlier IP.
					if (mac_addr.equals("00:00:00:00:00:00")) {
						continue;
					}
					log.info("receive from "+packet.getSocketAddress()+" cie_ver="+cie_ver+ " rlen="+rlen);
					macmap.put(mac_addr, ip_addr);
				} 
			} catch (SocketTimeoutException exc) {
				log.info("UDP timeout ok, ocio shorewall \n"
						+"ACCEPT          $FW             net             udp     50005\n"
						+"ACCEPT          net             $FW             udp     50005\n");
				break;
			}
		}
		sock.close();
		return macmap;
	}

	/**
	 * Never returns. The zero-length receive buffer discards the payload, so only the sender's
	 * address and port are used for the reply.
	 */
	public static void udp_server(int srv_port) throws Exception {
		DatagramSocket s = new DatagramSocket(srv_port);
	    while (true) {
	    	DatagramPacket packet = new DatagramPacket(new byte[0], 0);
	    	s.receive(packet);
			log.info("receive packet "+packet.getAddress());
	    	String message = new Date().toString();
	    	byte[] buffer = message.getBytes();
	    	InetAddress address = packet.getAddress();
	    	int port = packet.getPort();
	    	packet = new DatagramPacket(buffer, buffer.length, address, port);
	    	s.send(packet);
	    }
	}
}

/*
 * STAND-IN for a Modbus TCP relay board (CIE-H10, Rovereto, Waveshare B), for runs and tests on
 * this machine only. Coils, discrete inputs and holding registers live in memory.
 *
 *   java -cp target/elettroserver.jar stubs/ModbusStub.java tcp=PORT [inputs=BITMAP] [status_offset=N] [udp=PORT mac=aa:bb:cc:dd:ee:ff]
 *
 * Listens on 127.0.0.1:PORT and answers function codes 1, 2, 3, 5, 15 and 16 (an exception reply,
 * illegal function, for any other); prints each write. Discrete inputs 0..15 start as BITMAP.
 * With status_offset=N a coil written at A also reads back at A+N, as a board that reports its
 * relays' state on other coils (Rovereto: written at 100+n, read at 10100+n, so N=10000).
 * With udp= it also answers the discovery datagram (prefix 2a 76 4e 01) on 127.0.0.1:PORT with
 * that prefix and its MAC in bytes 10 to 15.
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class ModbusStub {

    static boolean[] coils = new boolean[65536];
    static boolean[] inputs = new boolean[65536];
    static int[] registers = new int[65536];
    static int status_offset = 0;

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            opt.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        status_offset = Integer.parseInt(opt.getOrDefault("status_offset", "0"));
        int inputs_bitmap = Integer.parseInt(opt.getOrDefault("inputs", "0"));
        for (int ii = 0; ii < 16; ii++) inputs[ii] = (inputs_bitmap & (1 << ii)) != 0;
        if (opt.containsKey("udp")) {
            int udp_port = Integer.parseInt(opt.get("udp"));
            String mac = opt.getOrDefault("mac", "00:1a:2b:3c:4d:5e");
            DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", udp_port));
            Thread th = new Thread(() -> discovery_loop(udp, mac));
            th.setDaemon(true);
            th.start();
            System.out.println("ModbusStub discovery su 127.0.0.1:" + udp_port + " mac " + mac);
        }
        int port = Integer.parseInt(opt.get("tcp"));
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress("127.0.0.1", port));
        System.out.println("ModbusStub in ascolto su 127.0.0.1:" + port);
        while (true) {
            Socket sock = server.accept();
            new Thread(() -> serve(sock)).start();
        }
    }

    static void discovery_loop(DatagramSocket udp, String mac) {
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
                udp.receive(packet);
                byte[] req = packet.getData();
                if (packet.getLength() < 4 || req[0] != 0x2a || req[1] != 0x76 || req[2] != 0x4e || req[3] != 0x01) continue;
                byte[] resp = new byte[32];
                resp[0] = 0x2a; resp[1] = 0x76; resp[2] = 0x4e; resp[3] = 0x01; resp[4] = 0x33;
                String[] tok = mac.split(":");
                for (int ii = 0; ii < 6; ii++) resp[10 + ii] = (byte) Integer.parseInt(tok[ii], 16);
                udp.send(new DatagramPacket(resp, resp.length, packet.getAddress(), packet.getPort()));
                System.out.println("discovery da " + packet.getSocketAddress() + " risponde mac " + mac);
            }
        } catch (Exception exc) {
            System.out.println("discovery " + exc);
        }
    }

    static void serve(Socket sock) {
        try (Socket s = sock) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] mbap = new byte[7];
                in.readFully(mbap);
                int len = ((mbap[4] & 0xff) << 8) | (mbap[5] & 0xff);
                byte[] pdu = new byte[len - 1];
                in.readFully(pdu);
                byte[] resp = answer(pdu);
                byte[] frame = new byte[7 + resp.length];
                System.arraycopy(mbap, 0, frame, 0, 4);
                frame[4] = (byte) ((resp.length + 1) >> 8);
                frame[5] = (byte) (resp.length + 1);
                frame[6] = mbap[6];
                System.arraycopy(resp, 0, frame, 7, resp.length);
                out.write(frame);
                out.flush();
            }
        } catch (Exception exc) {
            // the client closed the connection
        }
    }

    static synchronized byte[] answer(byte[] pdu) {
        int fc = pdu[0] & 0xff;
        int addr = u16(pdu, 1);
        int qty = u16(pdu, 3);
        switch (fc) {
            case 1:
            case 2: {
                boolean[] bits = fc == 1 ? coils : inputs;
                // Neither the address nor the quantity is checked here. A range that runs past
                // 65535 throws, and serve then closes the connection, whereas the Modbus protocol
                // answers with exception code 2 (illegal data address) and caps the quantity per
                // request.
                byte[] resp = new byte[2 + (qty + 7) / 8];
                resp[0] = (byte) fc;
                resp[1] = (byte) ((qty + 7) / 8);
                for (int ii = 0; ii < qty; ii++) if (bits[addr + ii]) resp[2 + ii / 8] |= (byte) (1 << (ii % 8));
                return resp;
            }
            case 3: {
                byte[] resp = new byte[2 + 2 * qty];
                resp[0] = (byte) fc;
                resp[1] = (byte) (2 * qty);
                for (int ii = 0; ii < qty; ii++) {
                    resp[2 + 2 * ii] = (byte) (registers[addr + ii] >> 8);
                    resp[3 + 2 * ii] = (byte) registers[addr + ii];
                }
                return resp;
            }
            case 5:
                // Any value whose high byte is 0xFF switches the coil on, and every other value
                // switches it off. The Modbus protocol accepts only 0xFF00 and 0x0000 and answers
                // any other value with exception code 3 (illegal data value).
                coils[addr] = (pdu[3] & 0xff) == 0xff;
                coils[(addr + status_offset) & 0xffff] = coils[addr];
                System.out.println("scrive coil " + addr + " = " + (coils[addr] ? 1 : 0));
                return pdu.clone();
            case 15:
                for (int ii = 0; ii < qty; ii++) {
                    coils[addr + ii] = (pdu[6 + ii / 8] & (1 << (ii % 8))) != 0;
                    coils[(addr + ii + status_offset) & 0xffff] = coils[addr + ii];
                }
                System.out.println("scrive coil " + addr + ".." + (addr + qty - 1) + " = " + Integer.toBinaryString(pdu[6] & 0xff));
                return new byte[]{pdu[0], pdu[1], pdu[2], pdu[3], pdu[4]};
            case 16:
                for (int ii = 0; ii < qty; ii++) registers[addr + ii] = u16(pdu, 6 + 2 * ii);
                System.out.println("scrive registro " + addr + " = " + Integer.toBinaryString(registers[addr]));
                return new byte[]{pdu[0], pdu[1], pdu[2], pdu[3], pdu[4]};
            default:
                System.out.println("funzione non gestita " + fc);
                return new byte[]{(byte) (fc | 0x80), 0x01};
        }
    }

    static int u16(byte[] bb, int off) {
        return ((bb[off] & 0xff) << 8) | (bb[off + 1] & 0xff);
    }
}

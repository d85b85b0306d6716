/*
 * Sends Modbus TCP requests to one slave over a single socket that the constructor opens and
 * close_socket ends. Each read or write method packs a request PDU with big-endian fields and
 * hands it to send_pdu_to_slave. That method adds the MBAP header with a rolling transaction id
 * and the unit id, writes the frame, reads back exactly one response frame, checks the transaction
 * id and function code, and returns the response PDU. The read methods then turn the byte count
 * and up to two data bytes into an int bitmap or value. Every call shares the counter and the
 * socket streams and nothing locks them, so requests on one instance must not overlap.
 */
package mm.elettroserver.drv;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModbusTcp_client
  {
  private static java.util.logging.Logger log = java.util.logging.Logger.getLogger( ModbusTcp_client.class.getName() );

  private static final boolean DUMP1_STRUCT = false;
  private static final boolean DUMP2_STRUCT = false;

  /**
   * Used for both the connect timeout and the read timeout, as 7000 ms.
   */
  private final int SOCKET_TIMEOUT_SECS = 7;
  /**
   * Tried from the most to the least specific form: "host:502/3" gives host, port 502 and unit 3,
   * while "host/3" gives host and unit 3 with the default port. Any other non-empty string is
   * taken whole as the host, so only an empty string is rejected.
   */
  private static Pattern RE_ADDR_COMPL = Pattern.compile("(.+):([\\d]+)/([\\d]+)");
  private static Pattern RE_ADDR_PART = Pattern.compile("(.+)/([\\d]+)");
  private static Pattern RE_ADDR_SIMPLE = Pattern.compile("(.+)");

  public ModbusTcp_client( String ctrl_address ) throws Exception
    {
    String slave_ip = null;
    // Defaults used when the address omits the port or the unit id.
    int slave_port = 502;
    int slave_unit_id = 1;
    Matcher matcher = RE_ADDR_COMPL.matcher( ctrl_address );
    if( matcher.matches() )
      {
      slave_ip = matcher.group(1);
      slave_port = Integer.parseInt( matcher.group(2) );
      slave_unit_id = Integer.parseInt( matcher.group(3) );
      }
    else
      {
      matcher = RE_ADDR_PART.matcher( ctrl_address );
      if( matcher.matches() )
        {
        slave_ip = matcher.group(1);
        slave_unit_id = Integer.parseInt( matcher.group(2) );
        }
      else
        {
        matcher = RE_ADDR_SIMPLE.matcher( ctrl_address );
        if( matcher.matches() )
          {
          slave_ip = matcher.group(1);
          }
        else
          {
          throw new Exception( "Invalid controller address [" + ctrl_address + "]" );
          }
        }
      }
    // Only the unit id is kept; host and port are used once, for the connect.
    this.slave_unit_id = slave_unit_id;
    log.info( "ModbusTcp_client connecting to modbus " + slave_ip + ":" + slave_port + "/" + slave_unit_id );
    slave_socket = new Socket();
    SocketAddress addr = new InetSocketAddress( slave_ip, slave_port );
    // Waits at most 7000 ms for the TCP connect; a refused or slow connect throws out of the
    // constructor, so no client object is returned.
    slave_socket.connect( addr, SOCKET_TIMEOUT_SECS * 1000 );
    log.fine( "connesso a " + slave_socket );
    // With this read timeout, a silent slave makes readFully in send_pdu_to_slave throw
    // SocketTimeoutException after 7000 ms instead of blocking.
    slave_socket.setSoTimeout( SOCKET_TIMEOUT_SECS * 1000 );
    }

  private Socket slave_socket = null;
  /**
   * Transaction id; send_pdu_to_slave increments it before use, so the first request carries 2.
   */
  private int counter = 1;
  private int slave_unit_id = 1;

  public int read_coils( int reg_address, int bit_qt ) throws Exception
    {
    byte fun_code = 0x01;             // 1 0x01	Read Coils
    // Create a Modbus Request
    byte[] pdu_req = new byte[ 5 ];
    pdu_req[0] = (byte) ( fun_code & 0xFF );
    // The byte casts keep only bits 8-15 and 0-7, so an address or quantity above 0xFFFF is cut to
    // its low 16 bits.
    pdu_req[1] = ( byte ) ( reg_address >> 8 );
    pdu_req[2] = ( byte ) ( reg_address & 0xFF );
    pdu_req[3] = ( byte ) ( bit_qt >> 8 );	    // in bit !
    pdu_req[4] = ( byte ) ( bit_qt & 0xFF );
    byte[] pdu_resp = send_pdu_to_slave( pdu_req, "func 0x1 read_coils" );
    // Analizza il risultato
    int nr_byte = byte1_to_int( pdu_resp[ 1 ] );
    int bit_value = 0;
    // pdu_resp[0] is the function code and pdu_resp[1] the byte count, so at most 16 coils (two
    // data bytes) are decoded. With two bytes, the first holds coils 0-7 and becomes the low byte:
    // data 0x05 0x01 gives 0x0105 = 261, meaning coils 0, 2 and 8 are on.
    switch( nr_byte )
      {
      case 0:
        break;
      case 1:
        bit_value = byte1_to_int( pdu_resp[ 2 ] );
        break;
      case 2:
        bit_value = byte2_to_int( pdu_resp[ 3 ], pdu_resp[ 2 ] );	// coils 0-7 in the first byte
        break;
      default:
        throw new Exception( "To dev bit_qt=" + pdu_resp[ 1 ] );
      }
    log.info( "read_coils return bit_value " + bit_value );
    return bit_value;
    }

  public void write_single_coil( int reg_address, int value_01 ) throws Exception
    {
    byte fun_code = 0x05;             // 5 0x05	Write Single Coil
    int output_address_msb =  ( reg_address >> 8 ) & 0xFF;
    int output_address_lsb = ( reg_address & 0xFF );
    // Create a Modbus Request
    byte[] pdu_req = new byte[ 5 ];
    pdu_req[0] = (byte) ( fun_code & 0xFF );
    pdu_req[1] = (byte) output_address_msb;
    pdu_req[2] = (byte) output_address_lsb;
    // Modbus encodes ON as 0xFF00 and OFF as 0x0000; any non-zero value_01 counts as ON.
    if( value_01 == 0 )
      {
      pdu_req[3] = (byte) 0x00;
      }
    else
      {
      pdu_req[3] = (byte) 0xff;
      }
    pdu_req[4] = (byte) 0x00;
    send_pdu_to_slave( pdu_req, "func 5 write_single_coil" );
    }

  public void write_multiple_coil( int reg_address, int bit_value, int bit_qt ) throws Exception
    {
    byte fun_code = 0x0F;             // 15 0x0F	Write Multiple coils
    // Create a Modbus Request
    byte[] pdu_req = new byte[ 6 + ( bit_qt + 7 ) / 8 ];
    // The request holds function code, address, quantity, byte count and one data byte per started
    // group of 8 coils: bit_qt 8 gives 7 bytes, and bit_qt 10 gives 8 bytes.
    pdu_req[ 0 ] = (byte) ( fun_code & 0xFF );
    pdu_req[ 1 ] = ( byte ) ( reg_address >> 8 );
    pdu_req[ 2 ] = ( byte ) ( reg_address & 0xFF );
    pdu_req[ 3 ] = ( byte ) ( bit_qt >> 8 );
    pdu_req[ 4 ] = ( byte ) ( bit_qt & 0xFF );
    pdu_req[ 5 ] = ( byte ) ( ( bit_qt + 7 ) / 8 );	// 1 byte per ogni 8 bit
    // bit_value is sent low byte first, so bit 0 drives the coil at reg_address; with bit_value
    // 0x0105 and bit_qt 10 the data bytes are 0x05 then 0x01.
    for( int ii = 6; ii < pdu_req.length; ii++ )
      pdu_req[ ii ] = ( byte ) ( ( bit_value >> ( 8 * ( ii - 6 ) ) ) & 0xFF );
    send_pdu_to_slave( pdu_req, "func f write_multiple_coil" );
    }

  public int read_register( int reg_address ) throws Exception
    {
    byte fun_code = 0x03;             // 0x03	Read Holding Register
    // Create a Modbus Request
    byte[] pdu_req = new byte[ 5 ];
    pdu_req[ 0 ] = (byte) ( fun_code & 0xFF );
    pdu_req[ 1 ] = int_to_byte_msb( reg_address );
    pdu_req[ 2 ] = int_to_byte_lsb( reg_address );
    pdu_req[ 3 ] = int_to_byte_msb( 1 );
    pdu_req[ 4 ] = int_to_byte_lsb( 1 );
    byte[] pdu_resp = send_pdu_to_slave( pdu_req, "func 3 read_register" );
    // Analizza il risultato
    int nr_byte = byte1_to_int( pdu_resp[ 1 ] );
    int bit_value = 0;
    // Exactly one register is requested, so a normal reply has a byte count of 2, decoded
    // big-endian unlike the coil bitmaps: 0x01 0x2C gives 300.
    switch( nr_byte )
      {
      case 0:
        break;
      case 1:
        bit_value = byte1_to_int( pdu_resp[ 2 ] );
        break;
      case 2:
        bit_value = byte2_to_int( pdu_resp[ 2 ], pdu_resp[ 3 ] );
        break;
      default:
        throw new Exception( "To dev bit_qt=" + pdu_resp[ 1 ] );
      }
    log.info( "read_register return bit_value " + bit_value );
    return bit_value;
    }

  public void write_register( int reg_address, int value16 ) throws Exception
    {
    byte fun_code = 0x10;             // 16 0x10	Write Multiple Registers
    // Create a Modbus Request
    byte[] pdu_req = new byte[ 8 ];
    pdu_req[ 0 ] = (byte) ( fun_code & 0xFF );
    pdu_req[ 1 ] = int_to_byte_msb( reg_address );
    pdu_req[ 2 ] = int_to_byte_lsb( reg_address );
    pdu_req[ 3 ] = int_to_byte_msb( 1 );    // quantità registri
    pdu_req[ 4 ] = int_to_byte_lsb( 1 );    // quantità registri
    pdu_req[ 5 ] = int_to_byte_lsb( 2 );    // numero di bytes
    // Only the low 16 bits of value16 are sent, high byte first: 0x1234 goes out as 0x12 0x34.
    pdu_req[ 6 ] = int_to_byte_msb( value16 );
    pdu_req[ 7 ] = int_to_byte_lsb( value16 );
    send_pdu_to_slave( pdu_req, "func 10 write_multiple_register" );
    }

  public int read_discrete_input( int reg_address, int bit_qt ) throws Exception
    {
    byte fun_code = 0x02;             // 2 0x02	Read Discrete Inputs
    // Create a Modbus Request
    byte[] pdu_req = new byte[ 5 ];
    pdu_req[0] = (byte) ( fun_code & 0xFF );
    pdu_req[1] = ( byte ) ( reg_address >> 8 );
    pdu_req[2] = ( byte ) ( reg_address & 0xFF );
    pdu_req[3] = ( byte ) ( bit_qt >> 8 );
    pdu_req[4] = ( byte ) ( bit_qt & 0xFF );
    byte[] pdu_resp = send_pdu_to_slave( pdu_req, "func 0x02 read_discrete_input" );
    // Analizza il risultato
    int nr_byte = byte1_to_int( pdu_resp[ 1 ] );
    int bit_value = 0;
    // Decoded like read_coils: with two data bytes, the first holds inputs 0-7 and becomes the low
    // byte of the result.
    switch( nr_byte )
      {
      case 0:
        break;
      case 1:
        bit_value = byte1_to_int( pdu_resp[ 2 ] );
        break;
      case 2:
        bit_value = byte2_to_int( pdu_resp[ 3 ], pdu_resp[ 2 ] );	// inputs 0-7 in the first byte
        break;
      default:
        throw new Exception( "To dev bit_qt=" + pdu_resp[ 1 ] );
      }
    log.info( "read_discrete_input return bit_value " + bit_value );
    return bit_value;
    }


  public void close_socket() throws Exception
    {
    log.fine( "ModbusTcp_client close" );
    slave_socket.close();
    // With the socket cleared, any later request or a second close throws NullPointerException.
    slave_socket = null;
    }

  public byte[] send_pdu_to_slave( byte[] pdu_req, String dump_lab ) throws Exception
    {
    // Aggiungi l'header MBAP al Modbus Request
    byte[] req = new byte[ 64 ];
    // Header and PDU must both fit this 64-byte buffer, so a PDU may be at most 57 bytes.
    Arrays.fill( req, (byte) 0x00 );
    // Wraps to 0 after 65534, so the id always fits the two header bytes written next.
    counter = ( counter + 1 ) % 65535;
    int sequenza_nr = counter;	// puo essere un qualunque numero
    int ii = 0;
    req[ 0 ] = ( byte ) ( sequenza_nr >> 8 );
    req[ 1 ] = ( byte ) ( sequenza_nr & 0xff );
    // Protocol id is 0 for Modbus; the high byte of the length stays 0 because a request here
    // never exceeds one byte of length.
    req[ 2 ] = 0;
    req[ 3 ] = 0;
    req[ 4 ] = 0;
    // Counts the unit id plus the PDU: a 5-byte read_coils PDU gives 6.
    req[ 5 ] = ( byte ) ( 1 + pdu_req.length );	// Unit Id + Function Code + Data
    req[ 6 ] = ( byte ) ( slave_unit_id & 0xFF );
    for( ii = 0; ii < pdu_req.length; ii++ )
      {
      req[ 7 + ii ] = pdu_req[ ii ];
      }
    if( DUMP1_STRUCT )
      dump( "MBAP 1", req,  7 + pdu_req.length );
    // Invia Modbus Request
    OutputStream out = slave_socket.getOutputStream();
    // Only header plus PDU is written, not the whole 64-byte buffer.
    out.write( req, 0, 7 + pdu_req.length );
    // Riceve Modbus Response
    DataInputStream in = new DataInputStream( slave_socket.getInputStream() );
    byte[] resp = new byte[ 64 ];
    Arrays.fill( resp, (byte) 0x00 );
    // the whole frame: the MBAP header up to its length field, then the bytes it counts
    in.readFully( resp, 0, 6 );
    // The MBAP length field counts the bytes after the first six. A one-byte coil reply has unit
    // id, function code, byte count and data, so its length is 4 and len_resp is 10. A length
    // field above 58 would run past the 64-byte buffer and makes readFully throw
    // IndexOutOfBoundsException.
    int len_resp = 6 + byte2_to_int( resp[ 4 ], resp[ 5 ] );
    in.readFully( resp, 6, len_resp - 6 );
    if( DUMP2_STRUCT )
      dump( "MBAP 2", resp, len_resp );
    // Controlla il protocol header exception
    if( len_resp < 9 )
      {
      // Example: TE l 073 len= 8 Mbap dump[0]=9 03 93 04 00 00 00 02
      throw new Exception( "Message it too short len_resp=" + len_resp );
      }
    // The transaction id is checked before the exception flag, so a stray reply fails as a bad
    // sequence even when it carries a Modbus exception.
    int sequenza_risp = byte2_to_int( resp[ 0 ], resp[ 1 ] );
    int fun_resp = byte1_to_int( resp[ 7 ] );   
    int fun_code = byte1_to_int( pdu_req[ 0 ] );
    if( sequenza_risp != sequenza_nr )
      {
      throw new Exception( String.format( "Modbus bad sequence answer %d vs %d", sequenza_risp, sequenza_nr ) );
      }
    // A slave reports an error by setting the high bit of the function code and putting the
    // exception code in the next byte; such a frame is 9 bytes long, so it passes the length check
    // above.
    if( fun_resp >= 0x80 )
      {
      throw new Exception( String.format( "Modbus exception 0x80=%x code=%x", fun_resp, resp[8] ) );
      }
    if( fun_resp != fun_code )
      {
      throw new Exception( String.format( "Modbus bad fun_code answer %x vs %x", fun_resp, fun_code ) );
      }
    // Output the result data field
    byte[] pdu_resp = new byte[ len_resp - 7 ];
    // The returned PDU still starts with the function code, which is why callers read the byte
    // count at index 1.
    for( ii = 7; ii < len_resp; ii++ )
      {
      pdu_resp[ ii - 7 ] = resp[ ii ];
      }
    return pdu_resp;
    }

  public void dump( String label, byte[] bb, int len )
    {
    String th = "";
    String td = "";
    for( int ii = 0; ii < len; ii++ )
      {
      th += String.format( " %2d ", ii );
      // %02x on a byte prints its unsigned hex form, so (byte)-1 appears as xff.
      td += String.format( "x%02x ", bb[ ii ] );
      }
    log.info( String.format( "%s:\n| %s |\n| %s |", label, th, td ) );
    }

  public int byte1_to_int( byte b1 )
    {
    // Masking turns the signed byte into 0-255: (byte)0x93, which is -109, becomes 147.
    return ( b1 & 0xff );
    }

  public int byte2_to_int( byte b1, byte b2 )
    {
    // The first argument is the high byte: (0x01, 0x2C) gives 300.
    return ( byte1_to_int( b1 ) << 8 ) + byte1_to_int( b2 );
    }

  public byte int_to_byte_msb( int b16 )
    {
    // Returns bits 8-15; together with int_to_byte_lsb it splits a 16-bit value into its wire
    // order.
    return (byte) ( b16 >> 8 );
    }

  public byte int_to_byte_lsb( int b16 )
    {
    return (byte) ( b16 & 0xFF );
    }

  }

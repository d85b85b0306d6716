/*
 * Exposes an eight-relay board as a driver by mapping its outputs to coils 0-7 through
 * ModbusTcp_client. Reading returns the coil bitmap and writing sends all eight bits in one Write
 * Multiple Coils request. The input register always reads as 0, and close_plc closes the socket.
 */
package mm.elettroserver.drv;

import java.util.HashMap;

public class ModbusWaveshareB extends ModbusInterface
  {
  private static java.util.logging.Logger log = java.util.logging.Logger.getLogger( ModbusWaveshareB.class.getName() );

  public ModbusWaveshareB( String pe_plc_nome, String ctrladdress ) throws Exception
    {
    log.info("new ModbusWaveshareB " + pe_plc_nome );
    modbusTcp_client = new ModbusTcp_client( ctrladdress );
    }

  private static int REGISTER_OUTPUT_RELAY = 0;
  ModbusTcp_client modbusTcp_client = null;

  public int getOutputRegister() throws Exception
    {
    // Bit n of the result is the state of relay coil n.
    return modbusTcp_client.read_coils( REGISTER_OUTPUT_RELAY, 8 );
    }

  public void setOutputRegister(int bit_value, HashMap<Integer, Integer> rele_pren_inv_map) throws Exception
    {
    modbusTcp_client.write_multiple_coil( REGISTER_OUTPUT_RELAY, bit_value, 8 );
    }

  @Override
  public int getInputRegister() throws Exception
    {
    return 0;
    }

  public void close_plc() throws Exception
    {
    log.fine( "ModbusWaveshareB close" );
    modbusTcp_client.close_socket();
    }
  }

/*
 * Keeps one SSH session to a server and turns each digital output into a port forward over it. The
 * constructor parses "user@host:port" and takes the password from the properties;
 * try_ssh_connection then opens the session with strict host key checking. For an output index,
 * ssh_toggle_forwarding reads the forward spec and adds or removes it only when the state recorded
 * in forwarding_map changes. When nothing changes, it only sends a keep-alive. The class is also
 * the JSch logger: when JSch reports that its session loop ended on an exception, log calls
 * ssh_disconnect_ifn, which drops the session and clears forwarding_map.
 */
package mm.elettroserver.drv;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SshForwarderLib implements Logger
  {
  private static java.util.logging.Logger log = java.util.logging.Logger.getLogger( SshForwarderLib.class.getName() );

  public SshForwarderLib(String pe_plc_ipaddr, Properties ssh_props )
    {
    // The lazy groups split at the first "@" and the first ":" after it, so "op@gw:2222" gives
    // user op, host gw and port 2222. A port that is not a number throws NumberFormatException
    // here. An address without both separators only logs a warning and leaves user and host null,
    // so try_ssh_connection rejects it later.
    Pattern RE_SSH_REGEXP = Pattern.compile("(.+?)@(.+?):(.+?)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    log.info( "new ModbusSSH " + pe_plc_ipaddr );
    Matcher toks = RE_SSH_REGEXP.matcher( pe_plc_ipaddr );
    if( ! toks.matches() )
      {
      log.warning( "bad ssh url " + pe_plc_ipaddr );
      }
    else
      {
      srv_user = toks.group(1);
      srv_host = toks.group(2);
      srv_port = Integer.parseInt( toks.group(3) );
      }
    this.ssh_props = ssh_props;
    this.srv_passwd = this.ssh_props.getProperty( "ssh_props.password", null );
    }

  private String srv_host = null;
  private String srv_user = null;
  private String srv_passwd = null;
  private int srv_port = 22;
  private Properties ssh_props;
  private Session ssh_session = null;

  public void try_ssh_connection() throws Exception
    {
    // Connect timeout in milliseconds, 14000 unless the property sets it.
    int con_timeout = Integer.parseInt( ssh_props.getProperty("ssh_props.con_timeout.millis", "14000") );
    String pkey_path = "";
    if( srv_host == null )
      throw new Exception("Invalid property ssh_props.server=" + srv_host );
    if( srv_user == null )
      throw new Exception("Invalid property ssh_props.user=" + srv_user );
    if( srv_passwd == null )
      throw new Exception("Invalid property ssh_props.password=" + srv_passwd );
    // setLogger is static in JSch, so this object receives the log lines of every JSch session in
    // the process until another instance registers itself.
    JSch.setLogger( this );
    JSch jsch = new JSch();
    // the server's key must be in known_hosts ([host]:port for a port other than 22)
    jsch.setKnownHosts( ssh_props.getProperty( "ssh_props.known_hosts", System.getProperty("user.home") + "/.ssh/known_hosts" ) );
    if( ! pkey_path.equals("") )
      {
      jsch.addIdentity( pkey_path );
      }
    ssh_session = jsch.getSession( srv_user, srv_host, srv_port );
    if( pkey_path.equals("") )
      {
      ssh_session.setPassword( srv_passwd );
      }
    // With "yes", connect throws JSchException when the host key is missing from the known-hosts
    // file or does not match it.
    ssh_session.setConfig("StrictHostKeyChecking", "yes");
    log.info( "ssh connecting to " + srv_host + ":" + srv_port + "..." );
    try
      {
      ssh_session.connect( con_timeout );
      }
    catch( JSchException exc )
      {
      String msg = exc.getMessage();
      // The warning only adds a hint; the original exception is still rethrown, and ssh_session
      // stays assigned but not connected.
      if( msg.matches( "(?i).*End of IO Stream Read.*" ) )
        {
        log.warning( "*********** Prova ad usare Java 8 ***************" + "\n\t" + msg );
        }
      throw exc;
      }
    log.fine( "ssh isConnected=" + ssh_session.isConnected() );
    }

  public boolean is_ssh_connected()
    {
    try
      {
      // Any failure while querying the session counts as not connected.
      return ( ssh_session != null && ssh_session.isConnected() );
      }
    catch( Exception exc )
      {
      log.warning( "is_ssh_connected 1 exc=" + exc );
      }
    return false;
    }

  public void ssh_disconnect_ifn()
    {
    try
      {
      if( ssh_session != null && ssh_session.isConnected() )
        {
        log.info( "ssh_session.disconnect" );
        ssh_session.disconnect();
        // Gives the session a second to wind down before the state is reset.
        Thread.sleep( 1000 );
        }
      else
        {
        log.info( "down ssh not running" );
        }
      // Resetting the map makes every forward count as off, so after a reconnect the next on
      // request sets each one up again.
      forwarding_map = new HashMap<Integer, Integer>();
      ssh_session = null;
      }
    catch( Exception exc )
      {
      log.warning( "ssh_disconnect_ifn 1 exc=" + exc );
      }
    }

  public void ssh_toggle_forwarding( int do_idx, int acceso_01 ) throws Exception
    {
    log.fine( "ssh_toggle_forwarding do_idx=" + do_idx + " acceso_01=" + acceso_01 );
    Calendar sysdate = Calendar.getInstance();
    // A spec is "port:host:port", for example "8022:box:22"; only the leading port is parsed, as
    // the key for removing the forward.
    Pattern RE_FORWARDING_PORT = Pattern.compile("(\\d+):(.+:\\d+)");
    boolean to_srvport = false;
    // The remote form wins when both properties exist; if neither is set, matcher receives null
    // and throws NullPointerException.
    String port_forwarding = ssh_props.getProperty( "ssh_props.Do" + do_idx + ".srvport_link_pcaddr", null );
    if( port_forwarding != null )
      {
      to_srvport = true;
      }
    else
      {
      port_forwarding = ssh_props.getProperty( "ssh_props.Do" + do_idx + ".pcport_link_srvaddr", null );
      }
    int cnt_variazioni = 0;
    Matcher toks = RE_FORWARDING_PORT.matcher( port_forwarding );
    if( ! toks.matches() )
      {
      throw new Exception("Invalid property port_forwarding=" + port_forwarding );
      }
    int port_x = Integer.parseInt(toks.group(1));
    // A null value means the forward is untouched since the last reset, and it is treated like 0
    // (off).
    Integer forwarding_stus = forwarding_map.get( do_idx );
    log.fine( "ssh_toggle_forwarding " + do_idx );
    if( to_srvport )
      {
      //
      // port-forwarding remoto
      //
      if( acceso_01 == 1 )
        {
        if( forwarding_stus == null || forwarding_stus == 0 )
          {
          log.info( "start " + do_idx + " proiezione remota[porta remota][pc:port] " + port_forwarding + " (prova " + srv_host + ":" + port_x + ")" );
          // Remote forward: the leading port listens on the SSH server, and connections to it
          // reach host:port as seen from this machine.
          ssh_session.setPortForwardingR( port_forwarding );
          forwarding_map.put( do_idx, 1 );
          cnt_variazioni++;
          }
        }
      else
        {
        if( forwarding_stus != null && forwarding_stus == 1 )
          {
          log.info( "stop " + do_idx + " proiezione remota[porta remota][pc:port] " + port_forwarding );
          // A remote forward is removed by its server-side port alone.
          ssh_session.delPortForwardingR( port_x );
          forwarding_map.put( do_idx, 0 );
          cnt_variazioni++;
          }
        }
      }
    else
      {
      //
      // port-forwarding locale
      //
      if( acceso_01 == 1 )
        {
        if( forwarding_stus == null || forwarding_stus == 0 )
          {
          log.info( "start " + do_idx + " proiezione locale[porta locale][host:port] " + port_forwarding + " (prova localhost:" + port_x + ")" );
          // Local forward: the leading port listens on this machine, and connections reach
          // host:port as seen from the SSH server.
          ssh_session.setPortForwardingL( port_forwarding );
          forwarding_map.put( do_idx, 1 );
          cnt_variazioni++;
          }
        }
      else
        {
        if( forwarding_stus != null && forwarding_stus == 1 )
          {
          log.info( "stop " + do_idx + " proiezione locale[porta locale][host:port] " + port_forwarding );
          ssh_session.delPortForwardingL( port_x );
          forwarding_map.put( do_idx, 0 );
          cnt_variazioni++;
          }
        }
      }
    // nessuna variazione: invia solo il keep alive
    if( cnt_variazioni == 0 )
      {
      log.fine( "sendKeepAliveMsg" );
      // A toggle that changes nothing still touches the session, so repeated polling of an
      // unchanged state also keeps it alive.
      if( ssh_session != null )
        {
        ssh_session.sendKeepAliveMsg();
        } 
      }
    }

  /**
   * Maps each output index to 1 if its forward is active and 0 if it was removed.
   */
  private Map<Integer, Integer> forwarding_map = new HashMap<Integer, Integer>();

  @Override
  public boolean isEnabled(int level)
    {
    // Accepting every level lets every JSch message reach log, where it is filtered by its text.
    return true;
    }

  public void log(int level, String message)
    {
    // Only JSch's message about leaving its main loop on an exception is acted on; all others are
    // dropped.
    if( message != null
    && message.indexOf("Caught an exception, leaving main loop due to") != -1 )
      {
      log.warning("log JSCH: " + message );
      ssh_disconnect_ifn();
      }
    }

  }

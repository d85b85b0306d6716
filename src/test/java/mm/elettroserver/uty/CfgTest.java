/*
 * Tests Cfg by writing a small properties file into a JUnit temporary folder, loading it with
 * init, and checking how on/off options and integer options are read. It also checks that absent
 * or non-numeric values fall back to the given default, and that values put in with setWebcfg are
 * read by intWebcfg. The other tests check that loading a missing file throws, and that a
 * properties string, or null, parses into Properties.
 */
package mm.elettroserver.uty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CfgTest {

    @TempDir
    File dir;

    @Test
    void regole_delle_opzioni() throws Exception {
        File fn = new File(dir, "e.properties");
        // "on" and "1" count as set, "off" and "0" as unset, and bad.port holds "x" so the integer
        // fallback can be checked.
        Files.writeString(fn.toPath(), "a.onoff=on\nb.01=1\nc.onoff=off\nd.01=0\nn.port=8123\nbad.port=x\n");
        Cfg cfg = Cfg.singleton();
        cfg.init(fn.toString());
        assertEquals(fn.toString(), cfg.elettroserver_cfg_filename);
        assertTrue(cfg.isProperty("a.onoff"));
        assertTrue(cfg.isProperty("b.01"));
        assertFalse(cfg.isProperty("c.onoff"));
        assertFalse(cfg.isProperty("d.01"));
        assertFalse(cfg.isProperty("manca"));
        assertEquals(8123, cfg.intProperty("n.port", 7305));
        assertEquals(7305, cfg.intProperty("manca", 7305));
        // "x" cannot be parsed as a number, so the default 7305 comes back instead of an
        // exception.
        assertEquals(7305, cfg.intProperty("bad.port", 7305));
        assertEquals(7305, Cfg.getHostIPport());

        cfg.setWebcfg(Map.of("cfg.loop.retry.secs", "120"));
        assertEquals(120, cfg.intWebcfg("cfg.loop.retry.secs", 60));
        // A key that is missing from the web config map falls back to the default passed in, 3600.
        assertEquals(3600, cfg.intWebcfg("cfg.loop.lifetime.secs", 3600));
    }

    @Test
    void file_illeggibile_lancia() {
        org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> Cfg.singleton().init(new File(dir, "manca").toString()));
    }

    @Test
    void proprieta_di_un_controller() throws Exception {
        Properties props = Cfg.parse_properties_string("ssh_props.password=pw\nssh_props.Do0.pcport_link_srvaddr=8022:127.0.0.1:22\n");
        assertEquals("pw", props.getProperty("ssh_props.password"));
        assertEquals("8022:127.0.0.1:22", props.getProperty("ssh_props.Do0.pcport_link_srvaddr"));
        // A null string still gives a Properties object rather than null or an exception, so the
        // lookup returns null.
        assertNull(Cfg.parse_properties_string(null).getProperty("ssh_props.password"));
    }
}

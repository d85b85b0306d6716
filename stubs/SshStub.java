/*
 * STAND-IN for the SSH server that a type 50 controller forwards ports through, for runs and tests
 * on this machine only: Apache MINA SSHD with password login and port forwarding allowed.
 *
 *   java -cp "$(cat target/stubs.classpath)" stubs/SshStub.java PORT USER PASSWORD
 *
 * Listens on 127.0.0.1:PORT and prints each channel that opens and closes. Its host key is kept in
 * target/sshstub_hostkey, and the known_hosts line for it is printed at start.
 */
import java.nio.file.Path;
import java.security.KeyPair;

import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelListener;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class SshStub {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String user = args[1];
        String password = args[2];
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Path.of("target", "sshstub_hostkey")));
        sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.addChannelListener(new ChannelListener() {
            @Override
            public void channelOpenSuccess(Channel channel) {
                System.out.println("canale aperto " + channel);
            }

            @Override
            public void channelClosed(Channel channel, Throwable reason) {
                System.out.println("canale chiuso " + channel);
            }
        });
        sshd.start();
        for (KeyPair key : sshd.getKeyPairProvider().loadKeys(null)) {
            System.out.println("known_hosts: [127.0.0.1]:" + port + " " + PublicKeyEntry.toString(key.getPublic()));
        }
        System.out.println("SshStub in ascolto su 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}

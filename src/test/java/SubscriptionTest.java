/*
 * Checks that a refused subscription check stops the game before it starts. One test answers from
 * the local server in stubs, and the other has nothing listening.
 */
import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Properties;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class SubscriptionTest extends GameTest {
    @Test
    public void theStandInServerRefusesAndPoundQuits() throws Exception {
        Properties jad = new Properties();
        FileInputStream in = new FileInputStream("stubs/subscription.jad");
        jad.load(in);
        in.close();
        // The port comes from the Subscription-URL in the JAD, so the server binds where the game
        // connects, and finally stops it even if an assertion fails.
        HttpServer server = SubscriptionServer.start(new URL(jad.getProperty("Subscription-URL")).getPort());
        try {
            game = MidletHarness.start("stubs/subscription.jad");
            assertRefusedThenPoundQuits();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withNoServerListeningTheCheckRefusesToo() throws Exception {
        // Binding port 0 and closing it yields a port that was just free, so the check's
        // connection is expected to fail.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        game = MidletHarness.startWith("Subscription-URL: http://localhost:" + port + "/subscription");
        assertRefusedThenPoundQuits();
    }

    private void assertRefusedThenPoundQuits() throws Exception {
        // In state 2, gameCanvas must still be null, and '#' must then destroy the midlet.
        game.waitForInt("SubscriptionCanvas", "state", 2);
        assertEquals("the game never starts", null, game.getStatic("MainMidlet", "gameCanvas"));
        game.key('#');
        waitForDestroyed();
    }
}

/*
 * Runs TheServerProject.main on a daemon thread against a loopback socket put into the TheServer
 * singleton by reflection, with System.in replaced by a pipe that the tests type console commands
 * into. Each request opens its own connection, writes one line and reads one reply line. All tests
 * share one running server and its user list, so each uses its own user id. The clean and halt
 * tests carry explicit orders, which places them after every unordered test, with halt last.
 */
package br.edu.garvarex.theserverproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.edu.garvarex.theserverproject.model.MailGuy;
import br.edu.garvarex.theserverproject.utils.TheServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The program as its start joins it: TheServerProject.main on a free port, requests over real sockets, commands on its console. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TheServerProjectTest {
    /**
     * Expected replies in compact form, which json() turns each actual reply into before
     * comparing.
     */
    private static final String OKAY = "{\"okay\":{\"message\":\"message delivered\"}}";
    private static final String ERROR = "{\"error\":{\"message\":\"user not found\"}}";
    private static final InputStream stdin = System.in;
    private static PipedOutputStream console;
    private static Thread program;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // TheServer binds every address; the tests hand it a socket bound to loopback alone, which its start then uses
        ServerSocket loopback = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        port = loopback.getLocalPort();
        setField("isRunning", true);
        setField("serverSocket", loopback);

        // The pipe must be in place before main starts, because main wraps System.in only once,
        // when it builds its console reader.
        console = new PipedOutputStream();
        System.setIn(new PipedInputStream(console));
        program = new Thread(() -> {
            try {
                TheServerProject.main(new String[] {String.valueOf(port)});
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
        // As a daemon, a program still waiting on the console cannot keep the JVM alive after the
        // tests.
        program.setDaemon(true);
        program.start();
    }

    @AfterAll
    static void stop() throws IOException {
        // Halting again and closing the pipe cover a run where the halt test failed or never ran;
        // closing the pipe gives main's readLine end of input.
        TheServer.getServer().halt();
        console.close();
        System.setIn(stdin);
    }

    private static void setField(String name, Object value) throws Exception {
        Field field = TheServer.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(TheServer.getServer(), value);
    }

    private static String send(String line) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // A missing reply fails after five seconds with a timeout instead of hanging the test;
            // a connection closed without a reply returns null.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    /** The reply parsed and written again without spaces, so it is checked to be JSON. */
    private static String json(String reply) {
        // Gson prints the parsed tree without whitespace, so replies that differ only in spacing
        // still equal OKAY or ERROR.
        return JsonParser.parseString(reply).toString();
    }

    private static String login(String user) throws IOException {
        return send("{\"login\":{\"user-id\":\"" + user + "\"}}");
    }

    private static String ping(String user) throws IOException {
        return send("{\"ping\":{\"user-id\":\"" + user + "\"}}");
    }

    /**
     * Receiver and text are pasted in unescaped, so they must hold no quote or backslash; the
     * sender is always alice.
     */
    private static String message(String receiver, String text) {
        return "{\"message\":{\"sender\":\"alice\",\"receiver\":\"" + receiver + "\",\"text\":\"" + text + "\"}}";
    }

    private static JsonArray onlineUsers(String reply) {
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonArray("online-users");
    }

    private static void type(String command) throws IOException {
        console.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        console.flush();
    }

    @Test
    void loginListsTheOnlineUsersAndRefusesATakenId() throws IOException {
        JsonArray users = onlineUsers(login("alice"));
        // The list holds a broadcast entry besides the logged-in users.
        assertTrue(users.contains(JsonParser.parseString("\"broadcast\"")));
        assertTrue(users.contains(JsonParser.parseString("\"alice\"")));
        assertEquals(ERROR, json(login("alice")));
    }

    @Test
    void messageIsDeliveredOnlyToAKnownReceiver() throws IOException {
        login("bob");
        assertEquals(OKAY, json(send(message("bob", "hi"))));
        assertEquals(ERROR, json(send(message("nobody", "hi"))));
    }

    @Test
    void pingGivesTheQueuedMessagesOldestFirstThenTheUsers() throws IOException {
        login("carl");
        send(message("carl", "first"));
        // A message whose text is ping is queued like any other, not taken as a command.
        send(message("carl", "ping"));
        // Compared raw, not through json(): each ping hands back one queued message exactly as it
        // was sent, and only once the queue is empty does ping return the user list.
        assertEquals(message("carl", "first"), ping("carl"));
        assertEquals(message("carl", "ping"), ping("carl"));
        assertTrue(onlineUsers(ping("carl")).contains(JsonParser.parseString("\"carl\"")));
    }

    @Test
    void logoutTakesTheUserOffTheList() throws IOException {
        login("dave");
        String logout = "{\"logout\":{\"user-id\":\"dave\"}}";
        assertEquals(OKAY, json(send(logout)));
        // After logout a ping still answers with the list, now without dave, and a second logout
        // gets the error reply.
        assertFalse(onlineUsers(ping("dave")).contains(JsonParser.parseString("\"dave\"")));
        assertEquals(ERROR, json(send(logout)));
    }

    @Test
    void aBadLineGetsTheErrorReplyAndAnEmptyOneIsClosed() throws IOException {
        assertEquals(ERROR, json(send("{bad ping")));
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(5000);
            // Closing only the output sends end of stream with no line, so the server closes
            // without writing and read returns -1.
            socket.shutdownOutput();
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    void statusLinesReachTheConsole() throws IOException {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Main's listener reads System.out on each message, so swapping it here captures the
        // status lines of this one ping.
        System.setOut(new PrintStream(printed, true));
        try {
            ping("eve");
        } finally {
            System.setOut(stdout);
        }
        String lines = printed.toString();
        assertTrue(lines.contains("{\"ping\":{\"user-id\":\"eve\"}}\n"));
        assertTrue(lines.contains("Antes do write...\n"));
        assertTrue(lines.contains("Depois do write...\n"));
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void cleanEmptiesTheUsersAndTheMail() throws Exception {
        login("fred");
        send(message("fred", "old"));
        type("clean");
        // The clean command reaches main on another thread, so the test polls up to 100 times
        // every 20 ms, about two seconds, for the user list to become null.
        for (int tries = 0; tries < 100 && MailGuy.getInstance().getListOfUsers() != null; tries++) {
            Thread.sleep(20);
        }
        assertNull(MailGuy.getInstance().getListOfUsers());
        // After clean a ping lists nobody, not even broadcast, and a fresh login lists only fred.
        assertEquals("{\"online-users\":[]}", ping("fred"));
        assertEquals("{\"online-users\":[\"fred\"]}", login("fred"));
        assertEquals("{\"online-users\":[\"fred\"]}", ping("fred"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void haltStopsTheServerAndTheProgram() throws Exception {
        type("halt");
        program.join(5000);
        assertFalse(program.isAlive());
        // A refused connection shows the loopback socket no longer listens.
        assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), port));
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the real windows that ipprint.main opens; the printer is a ServerSocket on loopback. */
public class IpPrintTest {
    /**
     * Read when the class loads, before main runs; the console test shows that main redirects both
     * streams into the console.
     */
    private static final PrintStream realOut = System.out;
    private static final PrintStream realErr = System.err;
    private static ipprint first;
    private static TextArea console;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs main once; every test works on the same main window and console it opens.
     */
    @BeforeClass
    public static void start() throws Exception {
        // The XToolkit's own file dialog, so that typed keys reach it the same way on every machine.
        System.setProperty("sun.awt.disableGtkFileDialogs","true");
        ipprint.main(new String[0]);
        first = (ipprint) window("IP Print 1.21");
        // The console window's first TextArea, found depth-first; it receives System.out and
        // System.err.
        console = all((Container) window("Console"),TextArea.class).get(0);
    }

    /**
     * Puts the standard streams back after all tests, so later output does not go into a window
     * that may be gone.
     */
    @AfterClass
    public static void restoreStreams() {
        System.setOut(realOut);
        System.setErr(realErr);
    }

    @Test
    public void startShowsBothWindowsAndTheConsoleGetsStandardStreams() throws Exception {
        System.out.println("out reaches the console");
        System.err.println("err reaches the console");
        waitFor("both streams in the console",() -> console.getText().contains("out reaches the console")
            && console.getText().contains("err reaches the console"));
        assertTrue(first.isShowing());
    }

    @Test
    public void printSendsTheWholeFileInChunksToALoopbackNickname() throws Exception {
        // Larger than the socket buffers, so the sender blocks mid-file until the test reads.
        byte[] data = new byte[16 << 20];
        new Random(7).nextBytes(data);
        File f = tmp.newFile();
        Files.write(f.toPath(),data);
        try (ServerSocket server = printer()) {
            print(first,f.getPath(),"LoopBack",""+server.getLocalPort(),"65536");
            try (Socket s = server.accept()) {
                // The progress text is checked before any bytes are read, while the sender is
                // still blocked. This proves the status updates during a send rather than only at
                // its end.
                waitFor("progress",() -> status(first).matches("Bytes sent: \\d+ \\(\\d+%\\)\\.\\.\\."));
                s.setSoTimeout(20000);
                // Reads exactly the file's length, then compares byte for byte, so a lost,
                // repeated or reordered chunk fails the test.
                assertArrayEquals(data,s.getInputStream().readNBytes(data.length));
                pressOk();
                awaitReady(first);
            }
        }
    }

    @Test
    public void stopEndsTheConnectionRetries() throws Exception {
        int port;
        // Binding a port and closing it right away gives a loopback port with nothing listening,
        // so each connection attempt is refused.
        try (ServerSocket closed = printer()) {
            port = closed.getLocalPort();
        }
        // Only console text written after this point counts, so retries logged by earlier tests
        // cannot satisfy the wait.
        int from = console.getText().length();
        print(first,"nothing.prn","loopback",""+port,"32768");
        waitFor("a retry",() -> console.getText().substring(from).contains("Attempting connection (2)..."));
        press(button(first,"stop printing"));
        awaitReady(first);
    }

    @Test
    public void duplicateOpensOffsetCopiesWithTheNextAddress() throws Exception {
        Point loc = first.getLocation();
        List<ipprint> copies = new ArrayList<ipprint>();
        ipprint from = first;
        for (String ip : new String[] {"yearbook","mmr","color","langlab","<specify ip address>"}) {
            List<Frame> before = Arrays.asList(Frame.getFrames());
            press(button(from,"duplicate the window."));
            // The new copy is the one ipprint frame absent from the list taken before the press;
            // the next round duplicates that copy.
            for (Frame f : Frame.getFrames()) if (f instanceof ipprint && !before.contains(f)) from = (ipprint) f;
            assertFalse(copies.contains(from) || from == first);
            assertEquals(ip,fields(from).get(1).getText());
            copies.add(from);
        }
        // Only the first copy's position is checked: it sits 3 pixels right of and 25 pixels below
        // the first window.
        assertEquals(new Point(loc.x+3,loc.y+25),copies.get(0).getLocation());
        for (ipprint copy : copies) {
            // Calls the window's own closing handler directly. Each copy must be disposed while
            // the first window stays open.
            copy.windowClosing(new WindowEvent(copy,WindowEvent.WINDOW_CLOSING));
            assertFalse(copy.isDisplayable());
        }
        assertTrue(first.isDisplayable());
    }

    @Test
    public void clearEmptiesTheConsole() throws Exception {
        System.out.println("to be cleared");
        waitFor("console text",() -> console.getText().contains("to be cleared"));
        press(button(first,"clear the console."));
        // No waiting is needed, because press runs the handler on the test thread before
        // returning.
        assertEquals("",console.getText());
    }

    @Test
    public void browsePutsTheChosenFileInTheFileField() throws Exception {
        File f = tmp.newFile("chosen.prn");
        fields(first).get(0).setText("");
        // Pressed on a separate thread, so the test thread can still type into the dialog even if
        // the handler waits until the dialog closes.
        new Thread(() -> press(button(first,"Browse"))).start();
        Window dialog = window("Choose a file to print...");
        waitFor("the dialog's focus",() -> dialog.isFocused());
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        for (char c : f.getPath().toCharArray()) {
            // Types the path one character at a time; Enter then accepts it in the dialog.
            robot.keyPress(KeyEvent.getExtendedKeyCodeForChar(c));
            robot.keyRelease(KeyEvent.getExtendedKeyCodeForChar(c));
        }
        robot.keyPress(KeyEvent.VK_ENTER);
        robot.keyRelease(KeyEvent.VK_ENTER);
        waitFor("the chosen path",() -> fields(first).get(0).getText().equals(f.getPath()));
    }

    @Test
    public void aBadNumberDoesNotLockTheWindowAndPlainNamesPassThrough() throws Exception {
        byte[] data = "a small job\n".getBytes("US-ASCII");
        File f = tmp.newFile();
        Files.write(f.toPath(),data);
        try (ServerSocket server = printer()) {
            try {
                // "91x0" is not a number. Since press dispatches directly, the parse error reaches
                // the test. The next print then shows that the window was not left disabled.
                print(first,f.getPath(),"localhost","91x0","32768");
                fail("a bad port is refused");
            } catch (NumberFormatException expected) {
            }
            print(first,f.getPath(),"localhost",""+server.getLocalPort(),"32768");
            try (Socket s = server.accept()) {
                s.setSoTimeout(20000);
                assertArrayEquals(data,s.getInputStream().readNBytes(data.length));
                pressOk();
                awaitReady(first);
            }
            assertTrue(console.getText().contains(" to localhost:"+server.getLocalPort()+"..."));
        }
    }

    @Test
    public void aFailedSendShowsNoDoneBox() throws Exception {
        try (ServerSocket server = printer()) {
            print(first,"","loopback",""+server.getLocalPort(),"32768");
            // Accepting and closing at once, with an empty file name, makes the send fail. The
            // test expects the window to return to "Ready." without a "Done printing" box.
            server.accept().close();
            awaitReady(first);
            assertNull(showing("Done printing"));
        }
    }

    private static ServerSocket printer() throws Exception {
        // Port 0 lets the system pick a free port; backlog 1 and loopback only. accept() gives up
        // after 20 seconds.
        ServerSocket server = new ServerSocket(0,1,InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(20000);
        return server;
    }

    /** Fills the sentence's fields (file, IP, port, buffer size) and presses Print. */
    private static void print(ipprint w,String file,String ip,String port,String buffer) {
        List<TextField> f = fields(w);
        f.get(0).setText(file);
        f.get(1).setText(ip);
        f.get(2).setText(port);
        f.get(3).setText(buffer);
        press(button(w,"Print"));
    }

    private static void pressOk() throws Exception {
        press(button(window("Done printing"),"OK"));
    }

    /**
     * Ready means the status reads "Ready.", every field plus Print and Browse are enabled, and
     * stop printing is disabled.
     */
    private static void awaitReady(ipprint w) throws Exception {
        waitFor("Ready.",() -> status(w).equals("Ready."));
        for (TextField f : fields(w)) assertTrue(f.isEnabled());
        assertTrue(button(w,"Print").isEnabled() && button(w,"Browse").isEnabled());
        assertFalse(button(w,"stop printing").isEnabled());
    }

    private static void press(Button b) {
        // Delivers the event straight to the button's listeners on the calling thread, with no
        // mouse or event queue involved. Any exception a listener throws reaches the caller.
        b.dispatchEvent(new ActionEvent(b,ActionEvent.ACTION_PERFORMED,b.getActionCommand()));
    }

    private static String status(ipprint w) {
        // The status is the last label in depth-first order.
        List<Label> labels = all(w,Label.class);
        return labels.get(labels.size()-1).getText();
    }

    private static List<TextField> fields(ipprint w) {
        // Depth-first order gives file, IP, port and buffer size at indexes 0 to 3.
        return all(w,TextField.class);
    }

    private static Button button(Container c,String label) {
        for (Button b : all(c,Button.class)) if (b.getLabel().equals(label)) return b;
        throw new AssertionError("no button "+label);
    }

    /**
     * Walks the tree depth-first, putting each match before the matches inside it.
     */
    private static <T extends Component> List<T> all(Container c,Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(all((Container) child,type));
        }
        return found;
    }

    private static Window showing(String title) {
        for (Window w : Window.getWindows()) {
            // Windows that are neither Frame nor Dialog get an empty title.
            String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : "";
            if (w.isShowing() && title.equals(t)) return w;
        }
        return null;
    }

    private static Window window(String title) throws Exception {
        waitFor("the window "+title,() -> showing(title) != null);
        return showing(title);
    }

    private static void waitFor(String what,BooleanSupplier ok) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, then fails with the awaited thing named in the
        // message.
        long end = System.currentTimeMillis()+20000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for "+what);
            Thread.sleep(20);
        }
    }
}

/*
 * Sends a file's raw bytes over a TCP socket to a host and port typed into an AWT window,
 * alongside a console window that shows all standard output and error. Pressing Print copies the
 * form values into fields and starts run on a new thread. That thread retries the connection every
 * half second, then copies the file in buffer-sized chunks while reporting progress. The volatile
 * stop flag is set from the Stop button and polled by the worker between connection attempts and
 * between chunks. Duplicated windows share the console, and their depth in runlevel decides the
 * default host and whether closing a window exits the program.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;

public class ipprint extends Frame implements WindowListener,ActionListener,Runnable {
    private static final Font fntDefault = new Font("Arial",Font.BOLD,16);

    private Button go;
    private Label no1;
    private TextField name;
    private Button browse;
    private Label no2;
    private TextField ip;
    private Label no3;
    private TextField port;
    private Label no4;
    private TextField bufsize;
    private Label no5;
    private Button stop;
    private Label no6;
    private Button dup;
    private Label no7;
    private Button clr;

    private Label status;

    private TextArea taConsole;

    /**
     * True from a started send until run's finally block clears it, so one window runs at most one
     * send at a time.
     */
    private boolean printing;

    // used between main thread
    // and printing thread
    private String fileName;
    private String address;
    private int portNumber;
    private int buffer;
    
    // used as a flag from the
    // main thread.
    private volatile boolean shouldstop;

    // used to detemine what ip
    // address should be defaulted
    // to when this window is
    // duplicated.
    private int runlevel;
    
    public void setIpAddress(String ip) {
        this.ip.setText(ip);
    }
    
    /**
     * Builds the console frame and points System.out and System.err at its text area. The first
     * form window, at runlevel 0, is also registered as the console's window listener, so closing
     * the console ends the program.
     */
    public static void main(String args[]) {
        Frame cons = new Frame("Console");
        cons.setFont(fntDefault);
        cons.setBackground(Color.lightGray);
        TextArea console = new TextArea();
        cons.setLayout(new BorderLayout());
        cons.add("Center",console);
        cons.show();
        cons.setSize(600,400);
        cons.setLocation(0,200);
        cons.invalidate();
        cons.validate();
        DocumentOutputStream sos = new DocumentOutputStream(console);
        console.setEditable(false);
        PrintStream ps = new PrintStream(sos);
        System.setOut(ps);
        System.setErr(ps);
        cons.addWindowListener(new ipprint(console,0));
    }

    public void windowActivated(WindowEvent e) {
    }
    public void windowDeactivated(WindowEvent e) {
    }
    public void windowIconified(WindowEvent e) {
    }
    public void windowDeiconified(WindowEvent e) {
    }
    public void windowOpened(WindowEvent e) {
    }
    public void windowClosing(WindowEvent e) {
        // Only the first window (runlevel 0) exits the JVM; duplicated windows just close
        // themselves.
        if (runlevel==0) System.exit(0);
        else this.dispose();
    }
    public void windowClosed(WindowEvent e) {
    }

    /**
     * Updates the label only and does not echo to the console.
     */
    private final void setStatusSilently(String text) {
        status.setText(text);
    }

    private final void setStatusLn(String text) {
        status.setText(text);
        System.out.println(text);
    }

    private final void setStatus(String text) {
        status.setText(text);
        System.out.print(text);
    }
    
    /**
     * Dispatches on the action command strings that the constructor assigns to each button.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equals("browse")) {
            FileDialog fd = new FileDialog(this,"Choose a file to print...",FileDialog.LOAD);
            fd.setFile(name.getText());
            fd.show();
            if (fd.getFile()!=null) name.setText(fd.getDirectory()+fd.getFile());
        } else if (cmd.equals("go")) {
            // The status line is set before the busy check, so pressing Print during a send still
            // logs this message but starts nothing.
            setStatusLn("Sending request...");
            if (printing) return;
            // These values are copied into fields here so the worker thread reads a fixed copy
            // rather than fields the user may go on editing.
            fileName = name.getText();
            address = procIp(ip.getText());
            // A non-numeric port or buffer size, or a buffer under one byte, throws here, before
            // printing is set true, so the window still prints once the field is corrected.
            portNumber = Integer.parseInt(port.getText());
            buffer = Integer.parseInt(bufsize.getText());
            if (buffer < 1) throw new NumberFormatException("Buffer size must be at least 1: "+buffer);
            printing = true;
            new Thread(this).start();
        } else if (cmd.equals("stop")) {
            setStatusLn("Sending stop request...");
            // The worker only sees this at its next poll, and it clears the flag when it acts on
            // it.
            shouldstop = true; 
        } else if (cmd.equals("duplicate")) {
            // The copy shares this window's console and goes one level deeper. For example,
            // duplicating from the first window gives runlevel 1 and the default name "yearbook";
            // copies at level 5 or deeper get placeholder text.
            ipprint dup = new ipprint(this.taConsole,runlevel+1);
            Point loc = this.getLocation();
            dup.setLocation(loc.x+3,loc.y+25);
            switch (runlevel+1) {
                case 0: {
                    dup.setIpAddress("library1"); break;
                }
                case 1: {
                    dup.setIpAddress("yearbook"); break;
                }
                case 2: {
                    dup.setIpAddress("mmr"); break;
                }
                case 3: {
                    dup.setIpAddress("color"); break;
                }
                case 4: {
                    dup.setIpAddress("langlab"); break;
                }
                default: {
                    dup.setIpAddress("<specify ip address>"); break;
                }
            }
        } else if (cmd.equals("clear")) {
            taConsole.setText("");
        }
    }

    /**
     * Matches short names case-insensitively against a fixed table of dotted addresses. Any other
     * input, including an address that is already numeric, is returned exactly as typed.
     */
    private final static String translateDNS(String ip) {
        String ou = ip.toLowerCase();
        if (ou.equals("library1")) return "172.20.9.199";
        if (ou.equals("mmr")) return "172.20.9.204";
        if (ou.equals("langlab")) return "172.20.9.82";
        if (ou.equals("color")) return "172.20.9.223";
        if (ou.equals("beanery")) return "172.20.8.204";
        if (ou.equals("yearbook")) return "172.20.9.91";
        if (ou.equals("loopback")) return "127.0.0.1";
        return ip;
    }

    private final String procIp(String ip) {
        return translateDNS(ip);
    }

    /**
     * Runs on the thread started by the Print action. Every return below, including the stop
     * checks, still passes through the finally block, which re-enables the form.
     */
    public void run() {
        Socket pss = null;
        OutputStream ps = null;
        InputStream fr = null;

        try {
            go.setEnabled(false);
            name.setEnabled(false);
            browse.setEnabled(false);
            ip.setEnabled(false);
            port.setEnabled(false);
            bufsize.setEnabled(false);
            stop.setEnabled(true);
            setStatusLn("Sending "+fileName+" to "+address+":"+portNumber+"...");
            boolean success = false;
            int ctry = 0;
            int attempt = 1;
            try {
                // Loops until a socket connects. Only ConnectException leads to a retry; any other
                // failure, such as an unknown host, escapes to the outer catch and ends the send.
                while (success == false) {
                    setStatusLn("Attempting connection ("+attempt+")...");
                    attempt++;
                    // The stop check comes after the attempt message, so a stop is logged as one
                    // extra attempt before the thread returns.
                    if (shouldstop) {
                        shouldstop = false;
                        return;
                    }
                    try {
                        pss = new Socket(address,portNumber);
                        success = true;
                    } catch (ConnectException ce) {
                        success = false;
                        try {
                            Thread.sleep(500); // wait a bit before retrying
                        } catch (InterruptedException ie) {}
                    }
                    if (pss != null && success == true) break;
                }
                if (success) {
                    setStatusLn("Got one!");
                    ps = pss.getOutputStream();
                    fr = new FileInputStream(fileName);
                    long sent = 0L;
                    File frr = new File(fileName);
                    long orig = frr.length();
                    System.out.print("Bytes Sent: ");
                    // The buffer size was already checked to be at least 1 in actionPerformed, so
                    // each read makes progress.
                    byte[] buff = new byte[buffer];
                    int count = 0;
                    int chunk = 1;
                    while ((count = fr.read(buff)) != -1) {
                        sent += count;
                        System.out.print(sent+"...");
                        // For example, 16384 bytes sent of a 65536-byte file shows 25%. An empty
                        // file returns -1 on the first read, so this division never runs for it.
                        setStatusSilently("Bytes sent: "+sent+" ("+(int)(((float)sent/orig)*100)+"%)...");
                        // Starts a new console line after every fifth chunk to keep the byte
                        // counts readable.
                        if (chunk % 5 == 0) System.out.println("");
                        // Checked before the write, so on a stop the chunk just read is counted in
                        // the output but never sent.
                        if (shouldstop) {
                            shouldstop = false;
                            return;
                        }
                        ps.write(buff,0,count);
                        chunk++;
                    }
                    System.out.println("");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed send skips the message and the dialog; the finally block still runs.
                return;
            }
            setStatusLn("File has been printed.");
            new MessageBox(this,"Done printing","I have sent the file to the IP address.").show();
        }
        finally {
            // Each close is guarded on its own because any of the three may still be null when
            // connecting or opening the file failed; the exception this throws is swallowed so the
            // later cleanup still runs.
            try {
                fr.close();
            } catch (Exception e) {}
            try {
                ps.close();
            } catch (Exception e) {}
            try {
                pss.close();
            } catch (Exception e) {}
            go.setEnabled(true);
            name.setEnabled(true);
            browse.setEnabled(true);
            ip.setEnabled(true);
            port.setEnabled(true);
            bufsize.setEnabled(true);
            stop.setEnabled(false);
            // Clearing this allows another Print from this window.
            printing = false;
            setStatusLn("Finished.");
            System.out.println("----------------------");
            // Logs "Finished." and a separator to the console, then leaves the label at Ready
            // without echoing it.
            setStatusSilently("Ready.");
        }
    }
    /**
     * Creates the controls with their default values. It must run before the constructor registers
     * listeners and lays out the panel. The constructor then replaces runlevel with its argument.
     */
    private final void init() {
        go = new Button("Print");
        no1 = new Label(" the file");
        name = new TextField("",30);
        browse = new Button("Browse");
        no2 = new Label(" to the IP address");
        ip = new TextField("library1",15);
        no3 = new Label(" on port");
        port = new TextField("9100",5);
        no4 = new Label(" using a");
        bufsize = new TextField("32768",5);
        no5 = new Label(" byte buffer, or maybe just");
        stop = new Button("stop printing");
        no6 = new Label(", or better yet,");
        dup = new Button("duplicate the window.");
        no7 = new Label(" Maybe you'll");
        clr = new Button("clear the console.");
        printing = false;
        shouldstop = false;
        runlevel = 0;
    }
    public ipprint(TextArea console,int rl) {
        super("IP Print 1.21");
        init();
        this.setBackground(Color.lightGray);
        this.setLayout(new BorderLayout());
        this.setFont(fntDefault);
        // The frame is shown before its controls are added; the validate calls at the end lay out
        // the components added afterward.
        this.setVisible(true);
        this.setSize(new Dimension(600,200));
        // Each window listens to its own close events, so windowClosing can choose between exiting
        // and disposing by runlevel.
        this.addWindowListener(this);
        this.taConsole = console;
        runlevel = rl;
        Panel p2 = new Panel();
        p2.setLayout(new FlowLayout());
        go.setActionCommand("go");
        go.addActionListener(this);
        p2.add(go);
        p2.add(no1);
        p2.add(name);
        p2.add(browse);
        browse.setActionCommand("browse");
        browse.addActionListener(this);
        p2.add(no2);
        p2.add(ip);
        p2.add(no3);
        p2.add(port);
        p2.add(no4);
        p2.add(bufsize);
        p2.add(no5);
        stop.setActionCommand("stop");
        stop.addActionListener(this);
        // Stop is enabled only while run is sending.
        stop.setEnabled(false);
        p2.add(stop);
        p2.add(no6);
        dup.setActionCommand("duplicate");
        dup.addActionListener(this);
        p2.add(dup);
        p2.add(no7);
        clr.setActionCommand("clear");
        clr.addActionListener(this);
        p2.add(clr);
        status = new Label("Ready.");
        this.add("Center",p2);
        // The status label is created here rather than in init, and the setStatus methods depend
        // on it.
        this.add("South",status);
        this.invalidate();
        this.validate();
    }
}

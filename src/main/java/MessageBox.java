import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A modal dialog owned by a frame that shows one line of text; OK or the close box closes it, so
 * show() returns only then.
 */
public class MessageBox extends Dialog implements ActionListener {
    public MessageBox(Frame owner,String title,String text) {
        // Modal, so show() blocks the caller until dispose() runs.
        super(owner,title,true);
        this.setLayout(new BorderLayout());
        this.add("Center",new Label(text));
        Button ok = new Button("OK");
        ok.setActionCommand("ok");
        ok.addActionListener(this);
        Panel p = new Panel();
        p.add(ok);
        this.add("South",p);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // A Dialog ignores its close box unless a listener disposes it.
                dispose();
            }
        });
        // Packed first so setLocationRelativeTo centres on the final size.
        this.pack();
        this.setLocationRelativeTo(owner);
    }

    public void actionPerformed(ActionEvent e) {
        dispose();
    }
}

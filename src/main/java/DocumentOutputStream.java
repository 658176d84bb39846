/*
 * Turns bytes written to this stream into text appended to an AWT text area, decoding them with
 * the platform default charset; the one-byte write reuses a one-byte array and passes it to the
 * array write.
 */
import java.awt.TextArea;
import java.io.IOException;
import java.io.OutputStream;

public class DocumentOutputStream extends OutputStream {
    private byte[] single;
    private TextArea doc;
    public void write(int b) throws IOException {
        single[0] = (byte) b;
        write(single,0,1);
    }
    public void write(byte[] bytes,int off,int len) throws IOException {
        doc.append(new String(bytes,off,len));
    }
    private final void init() {
        this.single = new byte[1];
    }
    
    public DocumentOutputStream(TextArea doc) {
        init();
        this.doc = doc;
    }
}

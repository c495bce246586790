/*
 * A JspWriter with no buffer of its own. Every print turns its argument into a string with
 * String.valueOf and writes it straight to the wrapped Writer, and println adds a single '\n'
 * after it. flush and close are passed on to the wrapped writer. The clear methods do nothing and
 * getRemaining reports 0, since nothing is ever held back.
 */
package host.servlet;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;

/** The JSP writer of the application's pages, writing through to the response. */
public class PageWriter extends JspWriter {

    private final Writer out;

    public PageWriter(Writer out) {
        // Buffer size 0 with autoFlush true declares that nothing is buffered here, matching
        // getRemaining's 0.
        super(0, true);
        this.out = out;
    }

    public void write(char[] chars, int offset, int length) throws IOException {
        out.write(chars, offset, length);
    }

    public void print(String s) throws IOException {
        // For a null string String.valueOf gives the text "null" rather than throwing.
        out.write(String.valueOf(s));
    }

    public void println(String s) throws IOException {
        // Every println overload converts to a string and comes through here, so each line ends
        // the same way.
        print(s);
        newLine();
    }

    public void newLine() throws IOException {
        // Always a bare '\n', whatever the platform's line separator.
        out.write('\n');
    }

    public void print(boolean b) throws IOException {
        print(String.valueOf(b));
    }

    public void print(char c) throws IOException {
        print(String.valueOf(c));
    }

    public void print(int i) throws IOException {
        print(String.valueOf(i));
    }

    public void print(long l) throws IOException {
        print(String.valueOf(l));
    }

    public void print(float f) throws IOException {
        print(String.valueOf(f));
    }

    public void print(double d) throws IOException {
        print(String.valueOf(d));
    }

    public void print(char[] s) throws IOException {
        print(String.valueOf(s));
    }

    public void print(Object o) throws IOException {
        // String.valueOf calls toString on the object, or gives "null" for null.
        print(String.valueOf(o));
    }

    public void println() throws IOException {
        newLine();
    }

    public void println(boolean x) throws IOException {
        println(String.valueOf(x));
    }

    public void println(char x) throws IOException {
        println(String.valueOf(x));
    }

    public void println(int x) throws IOException {
        println(String.valueOf(x));
    }

    public void println(long x) throws IOException {
        println(String.valueOf(x));
    }

    public void println(float x) throws IOException {
        println(String.valueOf(x));
    }

    public void println(double x) throws IOException {
        println(String.valueOf(x));
    }

    public void println(char[] x) throws IOException {
        println(String.valueOf(x));
    }

    public void println(Object x) throws IOException {
        println(String.valueOf(x));
    }

    public void clear() {
    }

    public void clearBuffer() {
    }

    public void flush() throws IOException {
        // Needed after writing, because the wrapped response writer may hold the text until it is
        // flushed.
        out.flush();
    }

    public void close() throws IOException {
        // Closes the wrapped writer as well, so a response writer given to the constructor is
        // closed with this one.
        out.close();
    }

    public int getRemaining() {
        // No free buffer space, consistent with the size 0 given to the superclass.
        return 0;
    }
}

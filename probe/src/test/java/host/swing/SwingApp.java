/*
 * Builds a frame with one button on the event dispatch thread, then presses the button twice on
 * that thread, so the listener prints "ordered 1" and then "ordered 2". Each invokeAndWait blocks
 * main until its task has run, which keeps the three steps in order.
 */
package host.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** A small Swing frame whose button is pressed twice. */
public class SwingApp {

    public static class OrderAction implements ActionListener {
        /**
         * Counts the presses seen by this listener; it is only touched on the event dispatch
         * thread.
         */
        private int orders;

        public void actionPerformed(ActionEvent e) {
            orders++;
            System.out.println("ordered " + orders);
        }
    }

    public static void main(String[] args) throws Exception {
        JButton order = new JButton("Order");
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("Shop");
            order.addActionListener(new OrderAction());
            frame.add(order);
            frame.pack();
            frame.setVisible(true);
        });
        SwingUtilities.invokeAndWait(order::doClick);
        SwingUtilities.invokeAndWait(order::doClick);
        // Exits explicitly, because a visible frame keeps the AWT threads, and with them the JVM,
        // running.
        System.exit(0);
    }
}

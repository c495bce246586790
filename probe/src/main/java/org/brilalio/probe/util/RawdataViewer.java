/*
 * Opens protobuf raw data files and shows their contents as a tree in a Swing window. Each file is
 * parsed as system or application raw data, and application data is first passed through
 * RawdataReader.applyDictionary. The set fields of each message become an intermediate Node tree,
 * which createNodes mirrors into DefaultMutableTreeNodes under one unlabelled root, one child per
 * file. All files are parsed before edit queues the window on the event dispatch thread. In the
 * window, a search field finds the next node whose label contains the typed text, and Page Up
 * jumps back to the root.
 */
package org.brilalio.probe.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.brilalio.dependency.cgp.AbstractMessage;
import org.brilalio.dependency.cgp.Descriptors;
import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.dependency.cnab.probe.SystemRawdataProtocol;
import org.brilalio.dependency.oaci.FileUtils;
import org.brilalio.dependency.oaci.IOUtils;

public class RawdataViewer {

    /**
     * Display the raw data files as a tree
     *
     *
     * @param files   list of file name of the protocol with fully qualified name
     *
     * @param system the boolean tells which protocol the input files use:
     *               true for system raw data, false for application raw data.
     *
     */

    public static void viewRawdata( List<String> files, boolean system) throws IOException  {
    	
    	DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode();
    	
        // A file that throws an IOException while opening or parsing is reported and skipped. The
        // window still opens with the files that did load.
        for (String fileName: files) {
            InputStream is = null;
            try {
                is = new FileInputStream(fileName);
                AbstractMessage r;
                if (system) {
                    r = SystemRawdataProtocol.SystemRawData.parseFrom(is);
                } else {
                    RawDataProtocol.RawData rawdata = RawDataProtocol.RawData.parseFrom(is);
                    r = RawdataReader.applyDictionary(rawdata);
                }
                File file = new File(fileName);
                // The file's top node is labelled with its name, " - ", and its size as formatted
                // by FileUtils.byteCountToDisplaySize.
                treeRoot.add(createNodes(Node.buildTreeFromRawdata(String.format("%s - %s", fileName, FileUtils.byteCountToDisplaySize(file.length())), r)));
            } catch (IOException e) {
                System.out.println(String.format("unable to open file %s", fileName));
                e.printStackTrace(System.err);
            } finally {
                // This runs on every path, including when the FileInputStream constructor threw
                // and is is still null.
                IOUtils.closeQuietly(is);
            }
        }

        // edit only queues the GUI and returns at once. The window is built later on the event
        // dispatch thread.
        edit(treeRoot);
    }

    /**
     * Display model for one field. Its toString is the label the JTree shows, because createNodes
     * stores each Node as a Swing node's user object.
     */
    private static class Node {
        private final List<Node> children;
        private final String value;
        private final String name;
        /**
         * Position among the parent's children at creation time, or -1 for the root. It is used
         * only in the label of repeated elements.
         */
        private final int parentIndex;
        private final boolean deprecated;
        private final Node parent;
        
        private Node(Node parent, String name, String value, boolean deprecated) {
        	this.parent = parent;
            this.children = new ArrayList<Node>();
            this.value = value;
            this.name = name;
            this.deprecated = deprecated;
            
            if (null == parent) {
            	this.parentIndex = -1;
            }
            else {
            	// The size is read before the add, so the first child gets index 0, the second 1,
            	// and so on.
            	this.parentIndex = parent.children.size();
            	parent.children.add(this);
            }
        }

        @Override
        public String toString() {
            String result;
            // Leaves show their name alone when value is null, otherwise "name = value".
            if (children.isEmpty()) {
                if (null == value) {
                    result = name;
                }
                else {
                    result = String.format("%s = %s", name, value);
                }
            }
            else {
                // Elements of a repeated field carry the same name as the field node above them,
                // because buildRecursive reuses the descriptor. Such an element is labelled by its
                // index and its first child's label. For example, the third element of "items"
                // whose first subfield is "id = 5" shows "#2 --- id = 5".
                if (null != parent && parent.name.equals(this.name)) {
                    result = String.format("#%d --- %s", parentIndex, children.get(0).toString());
                }
                else {
                    // Other inner nodes show their name and child count, e.g. "items    (3)".
                    result = String.format("%s    (%d)", name, children.size());
                }
            }
            
            // Fields whose descriptor options mark them deprecated get a trailing "     ."
            // appended to whichever label was chosen above.
            if (this.deprecated) {
            	result = result + "     .";
            }
            
            return result;
        }

        public List<Node> getChildren() {
            return children;
        }
        
        public boolean isDeprecated() {
        	return this.deprecated;
        }

        /**
         * The root carries the file label, has no value and is never marked deprecated.
         */
        public static Node buildTreeFromRawdata(String rootName, AbstractMessage r) {
            Node root = new Node(null, rootName, null, false);
            buildFromFields(root, r);
            return root;
        }
        
        private static void buildRecursive(Node parent, Descriptors.FieldDescriptor fieldDescriptor, Object objectValue) {
            // Message values get no value text, since their content appears as children. Scalars
            // and collections keep their toString.
            String value = objectValue instanceof AbstractMessage ? null : objectValue.toString();
            boolean deprecated = fieldDescriptor.getOptions().getDeprecated();
            Node node = new Node(parent, fieldDescriptor.getName(), value, deprecated);

            if (objectValue instanceof AbstractMessage) {
            	buildFromFields(node, (AbstractMessage) objectValue);
            }
            else if (objectValue instanceof Collection<?>) {
                Collection<?> collection = (Collection<?>) objectValue;
                for (Object o: collection) {
                	buildRecursive(node, fieldDescriptor, o);
                }
            }
        }

        private static void buildFromFields(Node root, AbstractMessage r) {
            // Only the fields returned by getAllFields appear, in the order of that map.
            Map<Descriptors.FieldDescriptor, Object> allFields = r.getAllFields();
            for (Map.Entry<Descriptors.FieldDescriptor, Object> entry: allFields.entrySet()) {
            	buildRecursive(root, entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Recursively copies the Node tree into Swing nodes, keeping the child order of the Node tree.
     */
    private static DefaultMutableTreeNode createNodes(Node parent) {
        DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(parent);
        
        for (Node child: parent.getChildren()) {
            treeNode.add(createNodes(child));
        }
        
    	return treeNode;
    }

    private static void edit(final DefaultMutableTreeNode treeRoot) {
        // The tree and statusBar fields are set in createAndShowGUI and then shared by the key
        // listeners created there.
        SwingUtilities.invokeLater(new Runnable() {
            private JTree tree;
            private JLabel statusBar;

            @Override
            public void run() {
                createAndShowGUI();
            }

            private void createAndShowGUI() {
                try {
                    // If the system look and feel cannot be set, Swing's default is kept and only
                    // a message is printed.
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (Exception e) {
                    System.err.println("Couldn't use system look and feel.");
                }

                JFrame frame = new JFrame("Rawdata structure");

                tree = new JTree(treeRoot);
                tree.setShowsRootHandles(false);
                tree.addKeyListener(new KeyListener() {
                    @Override
                    public void keyTyped(KeyEvent e) {
                    }

                    @Override
                    public void keyReleased(KeyEvent e) {
                    }

                    @Override
                    public void keyPressed(KeyEvent e) {
                        if (e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
                            // A path holding only treeRoot selects the top of the tree and scrolls
                            // to it.
                            TreePath path = new TreePath(treeRoot);
                            tree.setSelectionPath(path);
                            tree.scrollPathToVisible(path);
                        }
                    }

                });

                JScrollPane jsp = new JScrollPane(tree);

                // Closing this window ends the whole JVM, not just the viewer.
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(jsp, BorderLayout.CENTER);
                frame.add(createSearchButton(), BorderLayout.NORTH);
                statusBar = new JLabel("[]");
                frame.add(statusBar, BorderLayout.SOUTH);
                frame.pack();
                // setSize after pack overrides the packed size, so the window always opens at 800
                // by 600.
                frame.setSize(800, 600);

                jsp.requestFocusInWindow();
                frame.setVisible(true);
                frame.setLocationRelativeTo(null);
            }

            private Component createSearchButton() {
                // The Holder flag makes the "Search ..." placeholder clear only on the first focus
                // gain. Text typed later survives when focus leaves and returns.
                final Holder<Boolean> onceFocused = new Holder<Boolean>(false);
                final JTextField search = new JTextField("Search ...");
                final Color defaultColor = search.getForeground();

                search.setForeground(Color.GRAY);
                search.addFocusListener(new FocusListener() {
                    @Override
                    public void focusLost(FocusEvent e) {
                    }

                    @Override
                    public void focusGained(FocusEvent e) {
                        if (!onceFocused.get()) {
                            onceFocused.set(true);
                            search.setText("");
                            search.setForeground(defaultColor);
                        }
                    }
                });

                search.addKeyListener(new KeyListener() {
                    @Override
                    public void keyTyped(KeyEvent e) {
                    }

                    @Override
                    public void keyReleased(KeyEvent e) {
                    }

                    @Override
                    public void keyPressed(KeyEvent e) {
                        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                            // Enter runs find and puts either the matched path or "Not found" in
                            // the status bar.
                            TreePath path = find(treeRoot, search.getText());

                            if (path != null) {
                                statusBar.setText(path.toString());
                            } else {
                                statusBar.setText("Not found");
                            }

                            // When path is null, the selection is cleared. The next search then
                            // finds no selected node and starts from the beginning of the tree.
                            tree.setSelectionPath(path);
                            tree.scrollPathToVisible(path);
                        }
                    }

                    // Returns the first node after the current selection, in depth-first
                    // post-order, whose label contains s. The first loop only advances the
                    // enumeration up to the selected node.
                    private TreePath find(DefaultMutableTreeNode root, String s) {
                        @SuppressWarnings("unchecked")
                        Enumeration<DefaultMutableTreeNode> e = root.depthFirstEnumeration();

                        // resume the search after the current selection, otherwise start from the beginning
                        boolean found = false;
                        while (e.hasMoreElements()) {
                            DefaultMutableTreeNode node = e.nextElement();
                            if (node == tree.getLastSelectedPathComponent()) {
                                found = true;
                                break;
                            }
                        }

                        // The search goes on from the node after the selection. Depth-first
                        // order is post-order, so it moves forward and does not match the
                        // current node again.
                        if (!found || !e.hasMoreElements()) {
                            // Start over from the first node when nothing is selected or the
                            // selection is the last node. The root is always last in post-order.
                            e = root.depthFirstEnumeration();
                        }

                        while (e.hasMoreElements()) {
                            DefaultMutableTreeNode node = e.nextElement();
                            // The match is a case-sensitive substring test on the node's displayed
                            // label.
                            if (node.toString().contains(s)) {
                                return new TreePath(node.getPath());
                            }
                        }

                        return null;
                    }
                });

                return search;
            }
        });
    }
}

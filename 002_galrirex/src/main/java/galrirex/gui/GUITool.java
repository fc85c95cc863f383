package galrirex.gui;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A window that shows the router's log lines as they come; closing it ends the program.
 */
public class GUITool implements Runnable {

    private final JTextArea area = new JTextArea(30, 100);

    /**
     * Collects the log lines from now on, so that none written before the window opens is lost.
     */
    public GUITool() {
        // The area is a read-only log view.
        area.setEditable(false);
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                // The line is formatted on the logging thread. Only touching the area is moved to
                // the Swing event thread.
                final String line = layout.format(event);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        area.append(line);
                        // Moving the caret to the end makes the view follow new lines.
                        area.setCaretPosition(area.getDocument().getLength());
                    }
                });
            }

            @Override
            public boolean requiresLayout() {
                // append uses layout directly, so the layout must be set before the appender is
                // added.
                return true;
            }

            @Override
            public void close() {
            }
        };
        appender.setLayout(new PatternLayout("%d{HH:mm:ss} %-5p %c{1} - %m%n"));
        // The root logger receives every logger's lines. Lines logged before run() are queued and
        // appear once the window exists.
        Logger.getRootLogger().addAppender(appender);
    }

    /**
     * Opens the window on the Swing event thread, where the log lines are appended too.
     */
    @Override
    public void run() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JFrame frame = new JFrame("GalriRex " + galrirex.comm.MainPort.VERSION);
                // Closing the window exits the JVM.
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(new JScrollPane(area));
                frame.pack();
                frame.setVisible(true);
            }
        });
    }
}

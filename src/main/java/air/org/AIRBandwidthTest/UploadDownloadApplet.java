/*
 * Swing form applet built on NetworkApplet. It lays out URL fields, two number spinners, action
 * buttons and a status area on an absolutely positioned panel, and the status area receives log
 * output. A button click pushes the spinner values into the inherited packet size and connection
 * count settings, then dispatches on the button's action command to the inherited networkAction or
 * runSpeedTests, or clears the status area. Messages reach the status area through the log
 * override below.
 */
package air.org.AIRBandwidthTest;

import java.awt.Color;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class UploadDownloadApplet extends NetworkApplet implements ActionListener {
  private Panel pane = null;
  private JScrollPane scrolling = null;
  private JTextArea statusBox = null;
  private JTextField uploadURLTf = null;
  private JTextField downloadURLTf = null;
  private JButton buttonUpload =  null;
  private JButton buttonDownload =  null;
  private JButton buttonClear = null;
  private JButton buttonRunAllTests = null;
  private JSpinner packetSize = null;
  private JSpinner numberOfThreads = null;
  private JLabel packetSizeLabel = null;
  private JLabel numberOfThreadsLabel = null;
  private JLabel statusLabel = null;
  private JLabel urlLabel = null;
  private JLabel uploadURLLabel = null;
  /**
   * Action command of the Clear Status button; the other buttons use NetworkActionsEnum values.
   */
  final String CLEAR = "clear";
  
  /**
   * A failure while building the form is only printed, so the form may be left partly built.
   */
  public void init() {
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
 public void actionPerformed(ActionEvent e)
 {
    NetworkTime time = null;
    // Both spinners are read on every click, Clear included; Integer.parseInt of the spinner
    // value's text throws NumberFormatException if the value is not a plain integer.
    setPacketSize(Integer.parseInt(packetSize.getValue().toString()));
    setTotalNumberOfSimultaneousConnections(Integer.parseInt(numberOfThreads.getValue().toString()));
  
    // Single-action tests use transaction id 1 and the current text of the matching URL field.
    if (e.getActionCommand().equals(NetworkActionsEnum.DOWNLOAD)){
      time = networkAction(NetworkActionsEnum.DOWNLOAD, 1, downloadURLTf.getText(), false);
    }else if(e.getActionCommand().equals(NetworkActionsEnum.UPLOAD)){
      time = networkAction(NetworkActionsEnum.UPLOAD, 1, uploadURLTf.getText(), false);
    }else if(e.getActionCommand().equals(NetworkActionsEnum.ALL)){
      runSpeedTests(1, uploadURLTf.getText(), downloadURLTf.getText());
    }else if(e.getActionCommand().equals(CLEAR)){
      statusBox.setText("");
    }
  }
  
  /**
   * Messages flagged true are dropped here; the rest are appended to statusBox, which exists only
   * after jbInit, so calls must come after init.
   */
  protected void log(String message, boolean relevantToAppletOnly){
    if(!relevantToAppletOnly){
      statusBox.append(message + "\n");
    }
  }
  
  private void jbInit() throws Exception {
    pane = new Panel();
    pane.setBounds( new Rectangle(0, 0, 500, 625) );
    // With no layout manager, each component is shown only at the bounds set on it, so every
    // component added below needs setBounds.
    pane.setLayout(null);
    pane.setBackground( new Color(0xA0, 0xC2, 0xDB) );
    urlLabel = new JLabel("Download URL:");
    urlLabel.setBounds( new Rectangle(16, 23, 30, 30) );
    downloadURLTf = new JTextField();
    downloadURLTf.setText("https://portal.example/student/");
    downloadURLTf.setBounds( new Rectangle(61, 23, 250, 30) );
    uploadURLLabel = new JLabel("Upload URL:");
    uploadURLLabel.setBounds( new Rectangle(16, 60, 30, 30) );
    uploadURLTf = new JTextField();
    uploadURLTf.setText("https://portal.example/student/Handlers/Diagnostics.axd");
    uploadURLTf.setBounds( new Rectangle(61, 60, 250, 30) );
    packetSizeLabel = new JLabel("Packet size (bytes):");
    packetSizeLabel.setBounds( new Rectangle(16, 95, 120, 30) );
    packetSize = new JSpinner();
    packetSize.setEditor(new JSpinner.NumberEditor(packetSize));
    packetSize.setBounds( new Rectangle(161, 95, 150, 30) );
    // Defaults shown to the user and pushed into the settings on the first click: 4096 bytes and 2
    // simultaneous requests.
    packetSize.setValue(new Integer(4096));
    numberOfThreadsLabel = new JLabel("Simultaneous requests:");
    numberOfThreadsLabel.setBounds( new Rectangle(16, 130, 120, 30) );
    numberOfThreads = new JSpinner();
    numberOfThreads.setEditor(new JSpinner.NumberEditor(numberOfThreads));
    numberOfThreads.setBounds( new Rectangle(161, 130, 150, 30) );
    numberOfThreads.setValue(new Integer(2));
    buttonDownload = new JButton();
    buttonDownload.setBounds( new Rectangle(16, 165, 80, 30) );
    buttonDownload.setText(NetworkActionsEnum.DOWNLOAD);
    buttonDownload.setActionCommand(NetworkActionsEnum.DOWNLOAD);
    buttonDownload.addActionListener(this);
    buttonUpload = new JButton();
    buttonUpload.setBounds( new Rectangle(110, 165, 80, 30) );
    buttonUpload.setText(NetworkActionsEnum.UPLOAD);
    buttonUpload.setActionCommand(NetworkActionsEnum.UPLOAD);
    buttonUpload.addActionListener(this);
    buttonRunAllTests = new JButton();
    buttonRunAllTests.setBounds( new Rectangle(195, 165, 110, 30) );
    buttonRunAllTests.setText("All Tests");
    buttonRunAllTests.setActionCommand(NetworkActionsEnum.ALL);
    buttonRunAllTests.addActionListener(this);
    statusLabel = new JLabel("Status:");
    statusLabel.setBounds( new Rectangle(16, 200, 60, 30) );
    buttonClear = new JButton();
    buttonClear.setBounds( new Rectangle(110, 200, 110, 30) );
    buttonClear.setText("Clear Status");
    buttonClear.setActionCommand(CLEAR);
    buttonClear.addActionListener(this);
    statusBox = new JTextArea();
    statusBox.setText("Initializing...\n");
    statusBox.setEditable(false);
    // Only the scroll pane is added to the panel; the text area is displayed through it.
    scrolling = new JScrollPane(statusBox);
    scrolling.setBounds( new Rectangle(16, 235, 400, 400) );
    
    pane.add(downloadURLTf);
    pane.add(uploadURLTf);
    pane.add(buttonUpload);
    pane.add(buttonDownload);
    pane.add(scrolling);
    pane.add(urlLabel);
    pane.add(statusLabel);
    pane.add(packetSizeLabel);
    pane.add(numberOfThreadsLabel);
    pane.add(packetSize);
    pane.add(buttonClear);
    pane.add(uploadURLLabel);
    pane.add(numberOfThreads);
    pane.add(buttonRunAllTests);
    
    this.add(pane);
    
    // Goes through the log override, so it appears in the status box after the initializing text,
    // followed by an extra blank line.
    log("ready...\n",false);
  }
}

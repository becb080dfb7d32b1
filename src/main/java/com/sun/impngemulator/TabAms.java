/*
 * Shows the installed suites in an AMSTable next to a column of operation buttons, sends the
 * user's commands to the run action, and keeps the table and buttons current from the AMS events
 * the action reports back. Selection changes go through valueChanged to displayButtons, which
 * shows only the buttons that fit the MIDlets currently selected. handleAmsEvent decodes each
 * event on the calling thread and, for most codes, posts the table and dialog work to the Swing
 * event thread with invokeLater. The askUser fields are shared between the confirmation dialogs in
 * removeImlets, updateImlets, runImlets and showImletInfo and the event handler: cancelDialog
 * hides a pending question once the suites it concerns change state. The device frame and both
 * actions must be set before start, start must run before any button or event is used, and stop
 * only detaches the selection listener.
 */
package com.sun.impngemulator;

import com.sun.jme.emulator.ui.frame.DeviceFrame;
import com.sun.jme.toolkit.device.appmanager.AppManagerException;
import com.sun.jme.toolkit.device.appmanager.api.AppEventListener;
import com.sun.jme.toolkit.ueiproxy.AppManagerHelper;
import com.sun.jme.toolkit.ueiproxy.MIDletDescriptor;
import com.sun.jme.toolkit.ueiproxy.MIDletSuiteDescriptor;
import com.sun.jme.toolkit.ueiproxy.ServerRunner;
import com.sun.jme.toolkit.ueiproxy.TaskDescriptor;
import com.sun.jme.toolkit.ui.actions.RunMIDletSuiteAction;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.TabExpander;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.WrappedPlainView;

import org.apache.log4j.Logger;

/**
 * AMS tab of the emulator window: shows the installed IMlet suites and the
 * buttons to operate on them.
 */
public class TabAms extends JPanel implements AppEventListener, ListSelectionListener {
 
	/**
	 * JavaImlet Descriptor Information window preferred size.
	 */
	private static final Dimension PREF_INFO_SIZE = new Dimension(600, 200);

	/**
	 * Application device Frame.
	 */
	private DeviceFrame deviceFrame;

	/**
	 * Start action for AMS tab.
	 */
	private RunMIDletSuiteAction runIMletSuiteAction;
	
	/**
	 * Install action for AMS tab.
	 */
	private RunMIDletSuiteAction installIMletSuiteAction;
	
	/**
	 * AMS tab logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(TabAms.class);
	
	// AMS tab components
	private JButton[] arrayButtons;
	
	// Update confirmation version codes
	private final static int OLD_VERSION = 17;
	/**
	 * The update-request branch of handleAmsEvent compares the version int from its payload with
	 * these three codes to pick a confirmation message key; any other value picks the
	 * unknown-version message.
	 */
	private final static int NEW_VERSION = 32;
	private final static int ALREADY_INSTALLED = 39;
	
	// AMS tab button indices (also their vertical positions)
	private final static int BUTTON_INSTALL = 0;
	/**
	 * start adds the buttons in this order with verticalPos counting up from 0, and addButton
	 * stores each button at arrayButtons[verticalPos], so each index is also the button's grid
	 * row; reordering the addButton calls without renumbering these makes displayButtons toggle
	 * the wrong buttons.
	 */
	private final static int BUTTON_UPDATE = 1;
	private final static int BUTTON_INFO = 2;
	private final static int BUTTON_RUN = 3;
	private final static int BUTTON_SUSPEND = 4;
	private final static int BUTTON_RESUME = 5;
	private final static int BUTTON_STOP = 6;
	private final static int BUTTON_REMOVE = 7;

	/**
	 * Number operations buttons on AMS tab.
	 */
	private final static int BUTTON_COUNT = 8;

	/**
	 * AMSs table instance.
	 */
	private AMSTable tableImlets;

	/**
	 * Dialog instance to confirm actions from user to AMS tab.
	 */
	private JDialog askUserDialog;
	
	/**
	 * List of descriptors used in actions confirmation request.
	 */
	private List<MIDletSuiteDescriptor> askUserDscrs;
	
	/**
	 * Current descriptor used in actions confirmation request.
	 */
	private MIDletSuiteDescriptor askUserCurrentDscr;
	
	/**
	 * Used in actions confirmation request - if it has list operation or not.
	 */
	private boolean askUserIsList;
	
	/**
	 * Nesting depth of message dialogs currently shown.
	 */
	private int showDialogDepth = 0;
	
	/**
	 * Set operations for AMS to Frame class.
	 * 
	 * @param deviceFrame
	 *            set in TabAms class deviceFrame.
	 */
	public void setDeviceFrame(DeviceFrame deviceFrame) {
		// Every dialog and message box in this panel uses this frame as its parent.
		this.deviceFrame = deviceFrame;
	}
	
	/**
	 * Set run IMlet Suite action.
	 * 
	 * @param runIMletSuiteAction input action.
	 */
	public void setActionRunIMletSuite(RunMIDletSuiteAction runIMletSuiteAction) {
		this.runIMletSuiteAction = runIMletSuiteAction;
		// Registering this panel with the run action lets that action report events back to this
		// panel's listener methods; the install action gets no such registration.
		this.runIMletSuiteAction.setAppEventListener(this);
	}

	/**
	 * Set install IMlet Suite action.
	 * 
	 * @param installIMletSuiteAction input action.
	 */
	public void setActionInstallIMletSuite(RunMIDletSuiteAction installIMletSuiteAction) {
		this.installIMletSuiteAction = installIMletSuiteAction;
	}

	/**
	 * Set tab title.
	 * 
	 * @param key ToolkitResources key for title.
	 */
	public void setTitle(String key) {
		// The localized string is stored as the component name, not in a separate title field.
		this.setName(ToolkitResources.getString(key));
	}

	/**
	 * Start displaying AMS tab buttons on screen.
	 */
	public void start() {
		// Create the table
		this.tableImlets = new AMSTable();
		// Selection changes now reach valueChanged, which reads arrayButtons, so the listener
		// depends on the buttons created further down in this method.
		this.tableImlets.addListSelectionListener(this);

		// Lay out the table
		this.setLayout(new GridBagLayout());
		// The table sits in column 0 with both weights 1.0, so it takes all spare space; the
		// button panel in column 1 only stretches vertically.
		this.add(new JScrollPane(this.tableImlets), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
		JPanel panel = new JPanel(new GridBagLayout());
		this.add(panel, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 5), 0, 0));
		// Add buttons
		int verticalPos = 0;
		// Sized to BUTTON_COUNT, which must equal the number of addButton calls below (eight) or
		// addButton indexes past the end.
		this.arrayButtons = new JButton[BUTTON_COUNT];
		// Install goes through the separate install action's dialog, not the run action.
		this.addButton(
				"IMP-NG.TAB_AMS.BUTTON_INSTALL",
				"IMP-NG.TAB_AMS.BUTTON_INSTALL_TOOLTIP",
				verticalPos++,
				panel,
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						installIMletSuiteAction.runDialogAmsAction(true, false, null, ToolkitResources.getString("IMP-NG.TAB_AMS.TITLE_INSTALL"));
					}
				});
		this.addButton(
				"IMP-NG.TAB_AMS.BUTTON_UPDATE",
				"IMP-NG.TAB_AMS.BUTTON_UPDATE_TOOLTIP",
				verticalPos++,
				panel,
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						updateImlets();
					}
				});
		this.addButton(
				"IMP-NG.TAB_AMS.BUTTON_INFO",
				"IMP-NG.TAB_AMS.BUTTON_INFO_TOOLTIP",
				verticalPos++,
				panel,
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						showImletInfo();
					}
				});
		this.addButton(
				"IMP-NG.TAB_AMS.BUTTON_RUN",
				"IMP-NG.TAB_AMS.BUTTON_RUN_TOOLTIP",
				verticalPos++,
				panel,
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						runImlets();
					}
				});
		this.addButton(
				"IMP-NG.TAB_AMS.BUTTON_SUSPEND",
				"IMP-NG.TAB_AMS.BUTTON_SUSPEND_TOOLTIP",
				verticalPos++,
				panel,
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						suspendImlets();
					}
				});
		this.addButton(
				"IMP-NG.TAB_AMS.BUTTON_RESUME",
				"IMP-NG.TAB_AMS.BUTTON_RESUME_TOOLTIP",
				verticalPos++,
				panel,
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						resumeImlets();
					}
				});
		this.addButton(
				"IMP-NG.TAB_AMS.BUTTON_STOP",
				"IMP-NG.TAB_AMS.BUTTON_STOP_TOOLTIP",
				verticalPos++,
				panel,
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						stopImlets();
					}
				});
		this.addButton(
				"IMP-NG.TAB_AMS.BUTTON_REMOVE",
				"IMP-NG.TAB_AMS.BUTTON_REMOVE_TOOLTIP",
				verticalPos++,
				panel,
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						removeImlets();
					}
				});

		// Resize buttons to width equal to largest button width (taking in account internationalized strings)
		double maxButtonSize = 0;
		// First pass finds the widest preferred width among all eight buttons; with captions
		// measuring, for example, 80, 120 and 95 pixels, every button is then set to 120 and keeps
		// its own height.
		for (JButton button : this.arrayButtons) {
			double preferredButtonWidth = button.getPreferredSize().getWidth();
			if (preferredButtonWidth > maxButtonSize) {
				maxButtonSize = preferredButtonWidth;
			}
		}
		for (JButton button : this.arrayButtons) {
			Dimension dim = button.getPreferredSize();
			dim.setSize(maxButtonSize, dim.getHeight());
			// The preferred size is fixed here from the localized captions, so later caption
			// changes do not resize the buttons.
			button.setPreferredSize(dim);
		}

		// Add glue to stop resize panel
		panel.add(Box.createVerticalGlue(), new GridBagConstraints(0, verticalPos, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// Set default visible buttons
		this.arrayButtons[BUTTON_INSTALL].setVisible(true);
		// Buttons start hidden in addButton; with no selection only Install and Run are shown,
		// matching the empty-selection branch of displayButtons, which never touches Install.
		this.arrayButtons[BUTTON_RUN].setVisible(true);
	}

	/**
	 * AMS tab selection event handler.
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Intermediate events during a mouse drag are ignored; buttons are recomputed once for the
		// final selection.
		if (e.getValueIsAdjusting() == false) {
			this.displayButtons();
		}
	}

	/**
	 * After selection of something on AMS tab display appropriate buttons which
	 * is relevant for current selection.
	 */
	private void displayButtons() {
		// With a selection, Update, Info and Remove are shown, and each of Run, Stop, Suspend and
		// Resume appears only if the table reports at least one selected MIDlet in the matching
		// state, so a mixed selection can show both Run and Stop.
		if (this.tableImlets.getSelectedRows().length > 0) {
			this.arrayButtons[BUTTON_UPDATE].setVisible(true);
			this.arrayButtons[BUTTON_INFO].setVisible(true);
			this.arrayButtons[BUTTON_REMOVE].setVisible(true);
			this.arrayButtons[BUTTON_RUN].setVisible(this.tableImlets.isFoundNotRunningMIDlets());
			this.arrayButtons[BUTTON_STOP].setVisible(this.tableImlets.isFoundRunningMIDlets());
			this.arrayButtons[BUTTON_SUSPEND].setVisible(this.tableImlets.isFoundNotPausedMIDlets());
			this.arrayButtons[BUTTON_RESUME].setVisible(this.tableImlets.isFoundPausedMIDlets());
		} else {
			// Run stays visible with nothing selected because runImlets then falls back to the run
			// action's own dialog.
			this.arrayButtons[BUTTON_RUN].setVisible(true);
			this.arrayButtons[BUTTON_UPDATE].setVisible(false);
			this.arrayButtons[BUTTON_INFO].setVisible(false);
			this.arrayButtons[BUTTON_REMOVE].setVisible(false);
			this.arrayButtons[BUTTON_STOP].setVisible(false);
			this.arrayButtons[BUTTON_SUSPEND].setVisible(false);
			this.arrayButtons[BUTTON_RESUME].setVisible(false);
		}
	}

	/**
	 * Add button to AMS tab.
	 * 
	 * @param captionKey
	 *            ToolkitResources key describing button label.
	 * @param tooltipKey
	 *            ToolkitResources key describing button tooltip.
	 * @param verticalPos
	 *            position of button in AMS tab.
	 * @param panel
	 *            button panel.
	 * @param actionListener
	 *            button action listener.
	 */
	private void addButton(String captionKey, String tooltipKey, int verticalPos, JPanel panel, ActionListener actionListener) {
		JButton button = new JButton();
		ToolkitResources.setLocalizedText(button, ToolkitResources.getString(captionKey));
		button.setToolTipText(ToolkitResources.getString(tooltipKey));
		button.addActionListener(actionListener);
		// Buttons are created hidden; start and displayButtons decide which ones are visible.
		button.setVisible(false);
		panel.add(button, new GridBagConstraints(0, verticalPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// verticalPos doubles as the array index, so it must stay within 0 to BUTTON_COUNT - 1.
		this.arrayButtons[verticalPos] = button;
	}

	/**
	 * AppEvent's handler; not used by this tab.
	 * 
	 * @param objectId
	 *            object identifier.
	 * @param eventId
	 *            event identifier.
	 * @param value
	 *            event value.
	 */
	public void handleAppEvent(int objectId, String eventId, int value) {
	}

	/**
	 * AMS event's handler.
	 * 
	 * @param info
	 *            serialized event data, its format depends on eventCode.
	 * @param eventCode
	 *            event identifier.
	 */
	public synchronized void handleAmsEvent(byte[] info, final int eventCode) {
		// Runs on the caller's thread under this object's lock; only the reload case touches the
		// table directly, the others decode here and post their UI work to the event thread. Codes
		// not listed are ignored.
		switch (eventCode) {
			// Reload all suites
			case -1: {
				try {
					// Replaces the table contents with the descriptors fetched from the run
					// action; on failure the error is only logged and the table keeps its old
					// rows.
					this.tableImlets.setData(this.runIMletSuiteAction.getMIDletSuitesDescriptors());
				} catch (AppManagerException e) {
					LOGGER.error(ToolkitResources.getString("IMP-NG.LOAD_IMLETS_SUITES.FAILED"));
				}
				break;
			}
			// MIDLet Suite Installed
			case 1: {
				// A null payload or a payload that does not deserialize is ignored.
				if (info != null) {
					final MIDletSuiteDescriptor dscr = MIDletSuiteDescriptor.deserializeMIDletDescriptor(info);
					if (dscr != null) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								TabAms.this.tableImlets.addSuiteDescriptor(dscr);
							}
						});
					}
				}
				break;
			}
			// MIDLet Paused
			case 12:
				// MIDLet failed to start
			case 13:
				// MIDLet Resumed
			case 258:
				// MIDLet Destroyed
			case 513: {
				// The four task codes share one decoding step; the inner switch tells them apart
				// through the captured final eventCode.
				final TaskDescriptor task = TaskDescriptor.deserialize(info);
				if (task != null) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Find the MIDlet in the table panel
							MIDletDescriptor midlet = TabAms.this.tableImlets.findMIDlet(task.getName(), task.getVendor(), task.getClassName());
							// Events for MIDlets no longer in the table, for example after their
							// suite was removed, are dropped.
							if (midlet == null) {
								return;
							}
							// Set state for the MIDlet (0 active, 1 paused, 2 destroyed) and update the table panel
							boolean wasRunning;
							int exitCode;
							switch (eventCode) {
								case 12: {
									midlet.setState(1);
									break;
								}
								case 258: {
									midlet.setState(0);
									break;
								}
								case 13: {
									// The running flag is read before setState(2) replaces the
									// state, so the error dialog is shown only for a MIDlet that
									// was not running when the start failure arrived.
									wasRunning = midlet.isRunning();
									midlet.setState(2);
									if (!wasRunning) {
										// The depth counter is raised while this modal dialog is
										// open, so an exit-reason message posted meanwhile is
										// suppressed instead of stacking on top.
										TabAms.this.showDialogDepth++;
										JOptionPane.showMessageDialog(TabAms.this.deviceFrame, ToolkitResources.getString("IMP-NG.RUN_IMLET_SUITE.ERROR"), ToolkitResources.getString("LAPI.FILE_EXISTS_TITLE"), JOptionPane.ERROR_MESSAGE);
										TabAms.this.showDialogDepth--;
									}
									break;
								}
								case 513: {
									midlet.setState(2);
									exitCode = task.getExitCode();
									// A nonzero exit code is reported only when the stop was not
									// requested here; stopImlets, updateImlets and removeImlets
									// call setWaitStop first, so those exits stay silent, and an
									// exit code of 0 shows nothing.
									if ((exitCode != 0) && !midlet.isWaitStop()) {
										String msg = TaskDescriptor.getExitReason(midlet.getDisplayName(), exitCode);
										if (msg != null && !msg.isEmpty()) {
											// Show the exit reason only when no other dialog is open
											if (TabAms.this.showDialogDepth++ == 0) {
												JOptionPane.showMessageDialog(TabAms.this.deviceFrame, msg, ToolkitResources.getString("LAPI.FILE_EXISTS_TITLE"), JOptionPane.WARNING_MESSAGE);
											}
											TabAms.this.showDialogDepth--;
										}
									}
									break;
								}
							}
							// After each of the four codes the row is refreshed, the buttons are
							// recomputed for the current selection, and the suite key of name and
							// vendor goes to cancelDialog so a pending question about this suite
							// can close.
							TabAms.this.tableImlets.updateMIDletStatus(midlet);
							TabAms.this.displayButtons();
							TabAms.this.cancelDialog(new MIDletSuiteDescriptor(midlet.getSuiteName(), midlet.getVendor()));
						}
					});
				}
				break;
			}
			// MIDLet Suite Run Again
			case 14: {
				// Finds the first row whose column 0 equals the suite name, extends the selection
				// over the following rows with the same name, then runs that selection; with row
				// names A, B, B, C and name B, row is 1, e stops at 3 on C, e-- gives 2, and rows
				// 1 to 2 are selected. Only the name is compared, not the vendor.
				if (info != null) {
					final MIDletSuiteDescriptor suiteDescr = MIDletSuiteDescriptor.deserializeMIDletDescriptor(info);
					if (suiteDescr != null) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// Find the first row with suite name
								final String name = suiteDescr.getName();
								int row = 0;
								int rows = TabAms.this.tableImlets.getRowCount();
								final int runFlags = suiteDescr.getRunFlags();
								while (row < rows) {
									if (name.equals(TabAms.this.tableImlets.getValueAt(row, 0))) {
										break;
									}
									row++;
								}
								if (row < rows) {
									int e = row + 1;
									while (e < rows) {
										if (!name.equals(TabAms.this.tableImlets.getValueAt(e, 0))) {
											break;
										}
										e++;
									}
									e--;
									if (e >= rows) {
										e = rows - 1;
									}
									TabAms.this.tableImlets.setRowSelectionInterval(row, e);
								} else {
									// No matching row means nothing is selected and nothing is
									// run.
									return;
								}
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										// Passing true lets the user choose among several selected
										// MIDlets instead of starting all of them.
										TabAms.this.runImlets(runFlags, true);
									}
								});
							}
						});
					}
				}
				break;
			}
			// Update was requested
			case 21: {
				// The payload is a UTF string with the URL followed by an int version; a read
				// failure clears url, so the check below skips the dialog.
				int version = 0;
				String url = null;
				ByteArrayInputStream in = null;
				DataInputStream ds = null;
				try {
					in = new ByteArrayInputStream(info);
					ds = new DataInputStream(in);
					url = ds.readUTF();
					version = ds.readInt();
				} catch (IOException e) {
					url = null;
				} finally {
					try {
						if (ds != null) {
							ds.close();
						}
						if (in != null) {
							in.close();
						}
					} catch (IOException e) {}
				}
				if ((url != null) && (url.length() > 0)) {
					// The URL is turned back by extractOriginalURL before being formatted into the
					// chosen message.
					url = ServerRunner.extractOriginalURL(url);
					String message = null;
					switch (version) {
						case OLD_VERSION: {
							message = "IMP-NG.UPDATE_CONFIRM.OLD_VERSION";
							break;
						}
						case NEW_VERSION: {
							message = "IMP-NG.UPDATE_CONFIRM.NEW_VERSION";
							break;
						}
						case ALREADY_INSTALLED: {
							message = "IMP-NG.UPDATE_CONFIRM.SAME_VERSION";
							break;
						}
						default: {
							message = "IMP-NG.UPDATE_CONFIRM.UNKNOWN_VERSION";
							break;
						}
					}
					message = ToolkitResources.format(message, url);
					final String fmessage = message;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Message area wrapping long lines at whitespace and path separators
							final JTextPane confirmArea = new JTextPane();
							confirmArea.setOpaque(false);
							confirmArea.setEditable(false);
							confirmArea.setFocusable(false);
							confirmArea.setFont(new JLabel().getFont());
							confirmArea.setEditorKit(new StyledEditorKit() {
								private ViewFactory viewFactory = new ViewFactory() {
									public View create(Element element) {
										return new WrappedPlainView(element, true) {
											// Reads the text from p0 to p1 into a segment,
											// measures it against the view width with the pane's
											// font, and returns p0 plus the break offset found
											// relative to p0.
											protected int calculateBreakPosition(int p0, int p1) {
												Segment s = new Segment();

												try {
													getDocument().getText(p0, p1 - p0, s);
												} catch (BadLocationException e) {
													throw new Error("Can't get line text");
												}

												TabExpander tabExpander = this;

												Font font = confirmArea.getFont();
												FontMetrics fontMetrics = confirmArea.getFontMetrics(font);

												int x0 = 0;
												int x = getWidth();

												return p0 + getBreakLocation(s, fontMetrics, x0, x, tabExpander, p0);
											}

											// getTabbedTextOffset returns how many characters fit
											// in the width. If that reaches the last character or
											// beyond, the whole segment fits and count is
											// returned; otherwise the scan walks back from that
											// index for a break point, and if none is found the
											// line is cut at the fit point. For "ab cd/efgh" with
											// 7 characters fitting, the scan passes f and e, finds
											// '/' at 5 and returns 6, so the line ends with "ab
											// cd/".
											private int getBreakLocation(Segment s, FontMetrics metrics, int x0, int x, TabExpander e, int startOffset) {
												char[] txt = s.array;
												int offset = s.offset;
												int count = s.count;
												int index = Utilities.getTabbedTextOffset(s, metrics, x0, x, e, startOffset, false);

												if (index >= count - 1) {
													return count;
												}

												for (int i = offset + index; i >= offset; i--) {
													char ch = txt[i];

													// The first character at or above 0x100 met from the
													// right hands the choice to a line BreakIterator
													// over the segment; its boundary is used only if it
													// lies after the line start, and the scan stops
													// either way.
													if (ch >= 0x100) {
														BreakIterator bit = BreakIterator.getLineInstance();
														bit.setText(s);
														int brk = bit.preceding(i + 1);
														if (brk > offset) {
															index = brk - offset;
														}
														break;
													}

													// Whitespace and both slash kinds break just after
													// the character, so the separator stays at the end
													// of the current line.
													if (Character.isWhitespace(ch) || (ch == '/') || (ch == '\\')) {
														index = i - offset + 1;
														break;
													}
												}

												return index;
											}
										};
									}
								};
								public ViewFactory getViewFactory() {
									return this.viewFactory;
								}
							});
							// The text is set after the editor kit because setEditorKit installs a
							// new document, which would drop earlier text.
							confirmArea.setText(fmessage);
							// Unwrapped copy used to measure the natural text width
							JTextPane ruler = new JTextPane();
							ruler.setOpaque(false);
							ruler.setEditable(false);
							ruler.setFont(new JLabel().getFont());
							ruler.setEditorKit(new StyledEditorKit() {
								private ViewFactory viewFactory = new ViewFactory() {
									public View create(Element elem) {
										return new PlainView(elem);
									}
								};
								public ViewFactory getViewFactory() {
									return this.viewFactory;
								}
							});
							ruler.setText(confirmArea.getText());
							int size = ruler.getPreferredSize().width;
							// The width is capped at seven inches of screen pixels, so at 96 dpi a
							// 400 pixel message keeps 400 and a 900 pixel one gets 672; the very
							// large height lets the wrapped view lay out at that fixed width.
							confirmArea.setSize(new Dimension(Math.min(size, 7 * Toolkit.getDefaultToolkit().getScreenResolution()), Integer.MAX_VALUE));
							// Only YES sends true; NO or closing the dialog sends false.
							int answer = JOptionPane.showConfirmDialog(TabAms.this.deviceFrame, confirmArea, ToolkitResources.getString("IMP-NG.UPDATE_CONFIRM.TITLE"), JOptionPane.YES_NO_OPTION);
							TabAms.this.runIMletSuiteAction.sendConfirmAnswer((answer == JOptionPane.YES_OPTION));
						}
					});
				}
				break;
			}
			// MIDLet Suite Removed
			case 256: {
				// The removed suite leaves the table and is also counted as changed for any
				// pending question about it.
				if (info != null) {
					final MIDletSuiteDescriptor descriptor = MIDletSuiteDescriptor.deserializeMIDletDescriptor(info);
					if (descriptor != null) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								TabAms.this.tableImlets.removeMIDletsSuite(descriptor);
								TabAms.this.cancelDialog(descriptor);
							}
						});
					}
				}
				break;
			}
			// Error in starting MIDLet Suite - starting task
			case 515: {
				// The third element of the decoded error is inserted into the message.
				final String[] errDescr = MIDletSuiteDescriptor.deserializeStartAppError(info);
				if (errDescr != null) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							TabAms.this.showDialogDepth++;
							JOptionPane.showMessageDialog(
									TabAms.this.deviceFrame,
									ToolkitResources.format("IMP-NG.RUN_IMLET_SUITE.ERROR.NO_RESOURCES", errDescr[2]),
									ToolkitResources.getString("IMP-NG.IMLET_TERMINATED_TITLE"),
									JOptionPane.ERROR_MESSAGE);
							TabAms.this.showDialogDepth--;
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Show imlet information.
	 */
	public void showImletInfo() {
		// Builds a document-modal dialog with a label and value grid for each selected MIDlet,
		// separated by rule lines. While it is open the involved suite keys sit in askUserDscrs in
		// list mode, so cancelDialog hides the dialog once every one of those suites has changed
		// state.
		List<MIDletDescriptor> selectedMIDlets = this.tableImlets.getSelectedMIDlets();
		int count = selectedMIDlets.size();

		String title = ToolkitResources.getString("IMP-NG.TAB_AMS.TITLE_INFO");
		if (count < 1) {
			JOptionPane.showMessageDialog(this.deviceFrame, ToolkitResources.getString("IMP-NG.INFO_IMLET_SUITE.NO_SELECTED"), title, JOptionPane.ERROR_MESSAGE);
		} else {
			// Create dialog
			this.askUserDialog = new JDialog(this.deviceFrame, title, Dialog.ModalityType.DOCUMENT_MODAL);

			final JPanel panelInfo = new JPanel(new GridBagLayout());
			final JScrollPane scrollPane = new JScrollPane(panelInfo);
			scrollPane.setBorder(null);
			// One wheel or arrow step scrolls by one text line.
			scrollPane.getVerticalScrollBar().setUnitIncrement(panelInfo.getFontMetrics(panelInfo.getFont()).getHeight());

			// Buttons panel
			this.askUserDialog.setContentPane(new JPanel(new GridBagLayout()));
			this.askUserDialog.getContentPane().add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			JPanel buttonPanel = new JPanel(new GridBagLayout());
			// A darker and a brighter one-pixel top border together draw an etched separator line;
			// the separators between MIDlets use the same pair.
			buttonPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1 ,0, 0, 0, buttonPanel.getBackground().darker()),
				BorderFactory.createMatteBorder(1, 0, 0, 0, buttonPanel.getBackground().brighter())
			));
			this.askUserDialog.getContentPane().add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			// Fill table on the basis of selected imlets
			boolean firstItem = true;
			this.askUserIsList = true;
			this.askUserDscrs = new ArrayList<MIDletSuiteDescriptor>();
			for (MIDletDescriptor descr : selectedMIDlets) {
				if (!firstItem) {
					JPanel separatorPanel = new JPanel();
					separatorPanel.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(1, 0, 0, 0, separatorPanel.getBackground().darker()),
						BorderFactory.createMatteBorder(1, 0, 0, 0, separatorPanel.getBackground().brighter())
					));
					// With gridy RELATIVE each component goes to the first free row of its column
					// or columns; every header in column 0 is paired with one value in column 1,
					// so pairs stay on one row and the two-column separator lands below both.
					panelInfo.add(separatorPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
				}
				firstItem = false;
				panelInfo.add(this.createHeaderLabel("IMP-NG.INFO_IMLET_SUITE.SUITE_NAME"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
				panelInfo.add(new JLabel(descr.getSuiteName()), new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
				panelInfo.add(this.createHeaderLabel("IMP-NG.INFO_IMLET_SUITE.SUITE_VENDOR"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
				panelInfo.add(new JLabel(descr.getVendor()), new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
				panelInfo.add(this.createHeaderLabel("IMP-NG.INFO_IMLET_SUITE.SUITE_VERSION"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
				panelInfo.add(new JLabel(descr.getVersion()), new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
				panelInfo.add(this.createHeaderLabel("IMP-NG.INFO_IMLET_SUITE.GROUP_DESCR"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
				panelInfo.add(this.createInfoFieldArea(descr.getDescription()), new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
				panelInfo.add(this.createHeaderLabel("IMP-NG.INFO_IMLET_SUITE.IMLET_NAME"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
				panelInfo.add(new JLabel(descr.getDisplayName()), new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
				panelInfo.add(this.createHeaderLabel("IMP-NG.INFO_IMLET_SUITE.IMLET_CLASSNAME"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
				panelInfo.add(new JLabel(descr.getClassName()), new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
				// Add domain info if available
				if (descr.getDomain() != null) {
					panelInfo.add(this.createHeaderLabel("IMP-NG.INFO_IMLET_SUITE.SUITE_DOMAIN"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
					ResourceBundle rBnd = ToolkitResources.getBundle();
					String domainName;
					try {
						// The domain is upper-cased into a resource key, so domain "abc" looks up
						// "RUN_MIDLET_SUITE.SECURITY_DOMAIN.ABC"; a missing key shows the raw
						// domain instead.
						domainName = rBnd.getString("RUN_MIDLET_SUITE.SECURITY_DOMAIN." + descr.getDomain().toUpperCase());
					} catch (MissingResourceException e) {
						domainName = descr.getDomain();
					}
					panelInfo.add(new JLabel(domainName), new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
				}
				panelInfo.add(this.createHeaderLabel("IMP-NG.INFO_IMLET_SUITE.SUITE_URL"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
				// Only the URL cell has weights 1.0 in both directions, so it takes the extra
				// width and height when the dialog grows.
				panelInfo.add(this.createInfoFieldArea(ServerRunner.extractOriginalURL(descr.getUrl())), new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

				MIDletSuiteDescriptor suiteDescriptor = new MIDletSuiteDescriptor(descr.getSuiteName(), descr.getVendor());
				// Several MIDlets of one suite yield one entry, deduplicated by the descriptor's
				// equals on the name and vendor key.
				if (!this.askUserDscrs.contains(suiteDescriptor)) {
					this.askUserDscrs.add(suiteDescriptor);
				}
			}

			// Add glue
			panelInfo.add(Box.createVerticalGlue(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 2, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

			// Create and add action to close dialog
			AbstractAction closeAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					TabAms.this.askUserDialog.dispose();
				}
			};
			ToolkitResources.setLocalizedText(closeAction, ToolkitResources.getString("IMP-NG.INFO_IMLET_SUITE.CLOSE"));
			buttonPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			JButton button = new JButton(closeAction);
			buttonPanel.add(button, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

			// Add default and escape activation
			this.askUserDialog.getRootPane().setDefaultButton(button);
			// Escape is bound in the root pane's input map to the close action object, and the
			// action map resolves that same object, so Escape and the Close button both dispose
			// the dialog.
			this.askUserDialog.getRootPane().getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), closeAction);
			this.askUserDialog.getRootPane().getActionMap().put(closeAction, closeAction);

			// Show dialog
			scrollPane.setPreferredSize(PREF_INFO_SIZE);
			this.askUserDialog.pack();
			this.askUserDialog.setResizable(true);
			// The minimum size is the packed size, so the resizable dialog can only grow.
			this.askUserDialog.setMinimumSize(this.askUserDialog.getPreferredSize());
			this.askUserDialog.setLocationRelativeTo(this.deviceFrame);
			this.askUserDialog.setVisible(true);
		}
	}

	/**
	 * Create proper scrolled text field area for showing internationalized
	 * multy line texts in information dialogs.
	 * 
	 * @param text
	 *            to embed in scroll/text area.
	 * @return created scroll/text area.
	 */
	private JScrollPane createInfoFieldArea(String text) {
		// Wheel scrolling is turned off on the inner pane and its wheel events are sent on to the
		// parent panel, so turning the wheel over a field scrolls the dialog's outer pane instead
		// of being consumed by the field.
		final JScrollPane result = new JScrollPane(new InfoFieldArea(text));
		result.setBorder(null);
		result.setFocusable(false);
		result.setWheelScrollingEnabled(false);
		result.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				result.getParent().dispatchEvent(e);
			}
		});
		return result;
	}

	/**
	 * Create label for imlet suite information dialog which represents the data
	 * information area name filed information.
	 * 
	 * @param key
	 *            ToolkitResources key for label string.
	 * @return created label.
	 */
	private JLabel createHeaderLabel(String key) {
		JLabel label = new JLabel(ToolkitResources.getString(key));
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		return label;
	}
	
	/**
	 * Run imlets.
	 */
	private void runImlets() {
		// The Run button path: no selection dialog, so with several MIDlets selected all of them
		// are started with no run flags.
		this.runImlets(0, false);
	}
	
	/**
	 * Run imlets.
	 * 
	 * @param runFlags
	 *            run options flags.
	 * @param showSelectDialog
	 *            let the user choose which of several selected imlets to run.
	 */
	private void runImlets(final int runFlags, boolean showSelectDialog) {
		// No selection opens the run action's own dialog; one selection opens the run-options
		// dialog unless that MIDlet is already running or waiting for a remote debugger; several
		// selections go through a list, either chosen by the user or all preselected.
		List<MIDletDescriptor> selectedMIDlets = this.tableImlets.getSelectedMIDlets();
		int count = selectedMIDlets.size();
		if (count < 1) {
			this.runIMletSuiteAction.runDialogAmsAction();
		} else if (count == 1) {
			final MIDletDescriptor dscr = selectedMIDlets.get(0);
			if (dscr.isRunning() || dscr.isWaitingRemoteDebug()) {
				return;
			}
			this.runIMletSuiteAction.runDialogAmsAction(false, true, dscr, ToolkitResources.getString("IMP-NG.TAB_AMS.TITLE_RUN_OPT"));
			// After the options dialog returns, a MIDlet left waiting for a remote debugger gets
			// its row and the buttons refreshed on a later event.
			if (dscr.isWaitingRemoteDebug()) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						TabAms.this.tableImlets.updateMIDletStatus(dscr);
						TabAms.this.displayButtons();
					}
				});
			}
		} else {
			// Build and open list if selected more than one imlet
			JList imletsList = new JList(new ListIMletsModel(selectedMIDlets.toArray(new MIDletDescriptor[0])));
			if (showSelectDialog) {
				imletsList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				imletsList.clearSelection();
				// Open dialog
				this.askUserIsList = true;
				// Only the first selected MIDlet's suite is recorded, so cancelDialog hides the
				// chooser when that suite changes state.
				this.askUserDscrs = new ArrayList<MIDletSuiteDescriptor>(1);
				MIDletDescriptor descriptor = selectedMIDlets.get(0);
				MIDletSuiteDescriptor suiteDescriptor = new MIDletSuiteDescriptor(descriptor.getSuiteName(), descriptor.getVendor());
				this.askUserDscrs.add(suiteDescriptor);
				this.askUserDialog = new JDialog(this.deviceFrame, ToolkitResources.getString("IMP-NG.IMLETS.PLEASE_SELECT"));
				this.askUserDialog.setResizable(false);
				JScrollPane scrollPane = new JScrollPane(imletsList);
				scrollPane.setPreferredSize(new Dimension(300, 220));

				JPanel panel = new JPanel();
				panel.setLayout(new GridBagLayout());
				panel.add(scrollPane, new GridBagConstraints(0, 0, 3, 2, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
				JButton okButton = new JButton();
				ToolkitResources.setLocalizedText(okButton, ToolkitResources.getString("OK"));
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Suppress operation if nothing is selected
						if (!imletsList.isSelectionEmpty()) {
							TabAms.this.askUserDialog.setVisible(false);
						}
					}
				});
				// OK starts disabled and the list listener enables it only while something is
				// selected.
				okButton.setEnabled(false);
				panel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				panel.add(okButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
				imletsList.addListSelectionListener(new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						okButton.setEnabled(!imletsList.isSelectionEmpty());
					}
				});
				JButton cancelButton = new JButton();
				ToolkitResources.setLocalizedText(cancelButton, ToolkitResources.getString("CANCEL"));
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Cancel clears the selection before hiding, so the check after the dialog
						// finds nothing to run.
						imletsList.clearSelection();
						TabAms.this.askUserDialog.setVisible(false);
					}
				});
				panel.add(cancelButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
				// Closing from the title bar is treated like Cancel: the window listener clears
				// the selection and hides the dialog.
				this.askUserDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
				this.askUserDialog.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						super.windowClosing(e);
						imletsList.clearSelection();
						TabAms.this.askUserDialog.setVisible(false);
					}
				});
				this.askUserDialog.setContentPane(panel);
				this.askUserDialog.pack();
				this.askUserDialog.setLocationRelativeTo(this.deviceFrame);
				// Being modal, setVisible(true) blocks until OK, Cancel, closing or cancelDialog
				// hides the dialog; if cancelDialog hides it, whatever is selected at that moment
				// is still run.
				this.askUserDialog.setModal(true);
				this.askUserDialog.setVisible(true);
			} else {
				// Selecting indices 0 to count - 1 picks every entry; with three MIDlets selected
				// this is {0, 1, 2}.
				int[] indexes = new int[count];
				for (int i = 0; i < count; i++) {
					indexes[i] = i;
				}
				imletsList.setSelectedIndices(indexes);
			}
			if (!imletsList.isSelectionEmpty()) {
				// Run selected
				int[] imletsIndex = imletsList.getSelectedIndices();
				for (int i = 0; i < imletsIndex.length; i++) {
					final MIDletDescriptor midletToRun = selectedMIDlets.get(imletsIndex[i]);
					// Each chosen MIDlet is started by its class name within its suite, with run
					// options built from runFlags.
					this.runIMletSuiteAction.runMIDletSuite(midletToRun, midletToRun.getClassName(), AppManagerHelper.constructRunOptions(runFlags));
					if (midletToRun.isWaitingRemoteDebug()) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								TabAms.this.tableImlets.updateMIDletStatus(midletToRun);
								TabAms.this.displayButtons();
							}
						});
					}
				}
			}
		}
	}
	
	/**
	 * Update imlets (reinstall without storage data removal).
	 */
	private void updateImlets() {
		// Collect MIDlet suite descriptors to remove & update
		List<MIDletSuiteDescriptor> selectedMIDletSuites = this.tableImlets.getSelectedMIDletSuites();
		for (MIDletSuiteDescriptor suiteDescriptor : selectedMIDletSuites) {
			// Collect running MIDlet descriptors
			List<MIDletDescriptor> selectedMIDlets = this.tableImlets.listRunningMIDlets(suiteDescriptor);
			// Check if any MIDlet from suite is running
			boolean activeMIDletFound = false;
			if (selectedMIDlets.size() > 0) {
				activeMIDletFound = true;
			}
			// Show confirmation dialog about shutdown request
			if (activeMIDletFound) {
				// Single mode with this suite as the current key lets cancelDialog close the
				// question when this suite changes state.
				this.askUserCurrentDscr = suiteDescriptor;
				this.askUserIsList = false;
				JOptionPane optionPane = new JOptionPane(ToolkitResources.getString("IMP-NG.REMOVE_IMLET_SUITE.WARN.RUNNING"), JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
				this.askUserDialog = optionPane.createDialog(this.deviceFrame, ToolkitResources.getString("IMP-NG.TAB_AMS.REMOVE.TITLE"));
				this.askUserDialog.setVisible(true);
				this.askUserDialog = null;
				Object res = optionPane.getValue();
				int answer = JOptionPane.CANCEL_OPTION;
				// Any value that is not an Integer, such as null after closing the window, counts
				// as Cancel and leaves the suite untouched.
				if ((res != null) && res instanceof Integer) {
					answer = (Integer)res;
				}
				if (answer == JOptionPane.OK_OPTION) {
					activeMIDletFound = false;
					// Stop all MIDlets if required
					for (MIDletDescriptor dscr : selectedMIDlets) {
						// setWaitStop marks each stop as requested, so its exit event shows no
						// exit-reason message.
						dscr.setWaitStop();
						this.runIMletSuiteAction.stopMIDletSuite(dscr);
					}
				}
			}
			if (!activeMIDletFound) {
				// Remove & install suite
				this.runIMletSuiteAction.removeMIDletSuite(suiteDescriptor);
				// Removal is issued first, then a fresh install from the suite's original URL with
				// its recorded domain.
				this.runIMletSuiteAction.installMIDletSuite(ServerRunner.extractOriginalURL(suiteDescriptor.getUrl(), false), true, suiteDescriptor.getDomain());
			}
		}
	}
	
	/**
	 * Stop imlets.
	 */
	private void stopImlets() {
		List<MIDletDescriptor> selectedMIDlets = this.tableImlets.getSelectedMIDlets();
		for (MIDletDescriptor dscr : selectedMIDlets) {
			// Only running MIDlets are stopped; others in the selection are skipped.
			if (dscr.isRunning()) {
				dscr.setWaitStop();
				this.runIMletSuiteAction.stopMIDletSuite(dscr);
			}
		}
	}

	/**
	 * Suspend imlets.
	 */
	private void suspendImlets() {
		List<MIDletDescriptor> selectedMIDlets = this.tableImlets.getSelectedMIDlets();
		for (MIDletDescriptor dscr : selectedMIDlets) {
			// State 0 is the active state set by the event handler, so only active MIDlets are
			// paused.
			if (dscr.getState() == 0) {
				this.runIMletSuiteAction.pauseMIDlet(dscr);
			}
		}
	}
	
	/**
	 * Resume imlets.
	 */
	private void resumeImlets() {
		List<MIDletDescriptor> selectedMIDlets = this.tableImlets.getSelectedMIDlets();
		for (MIDletDescriptor dscr : selectedMIDlets) {
			// State 1 is the paused state, so only paused MIDlets are resumed.
			if (dscr.getState() == 1) {
				this.runIMletSuiteAction.resumeMIDlet(dscr);
			}
		}
	}
	
	/**
	 * Remove imlets.
	 */
	private void removeImlets() {
		// A copy of the selection is kept as the pending list, so cancelDialog closes this
		// question only after every selected suite has changed state. Suites dropped from that
		// list while the question is open are still removed below.
		List<MIDletSuiteDescriptor> selectedSuites = this.tableImlets.getSelectedMIDletSuites();
		this.askUserDscrs = new ArrayList<MIDletSuiteDescriptor>(selectedSuites);
		int count = this.askUserDscrs.size();

		// Nothing selected - nothing to remove
		if (count == 0) {
			return;
		}

		// One suite uses the singular question; three suites format the plural question with 3.
		String query = (count > 1)
			? ToolkitResources.format("IMP-NG.TAB_AMS.REMOVE.QUESTION_PLURAL", count)
			: ToolkitResources.getString("IMP-NG.TAB_AMS.REMOVE.QUESTION_ONE");
		JOptionPane optionPane = new JOptionPane(query, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		// List mode: the first question closes only after every selected suite has changed state
		// through cancelDialog.
		this.askUserIsList = true;
		this.askUserDialog = optionPane.createDialog(this.deviceFrame, ToolkitResources.getString("IMP-NG.TAB_AMS.REMOVE.TITLE"));
		this.askUserDialog.setVisible(true);
		this.askUserDialog = null;
		Object res = optionPane.getValue();
		int answer = JOptionPane.CANCEL_OPTION;
		if ((res != null) && res instanceof Integer) {
			answer = (Integer)res;
		}
		if (answer == JOptionPane.OK_OPTION) {
			for (MIDletSuiteDescriptor suiteDescriptor : selectedSuites) {
				List<MIDletDescriptor> selectedMIDlets = this.tableImlets.listRunningMIDlets(suiteDescriptor);
				boolean activeMIDletFound = false;
				if (selectedMIDlets.size() > 0) {
					// A suite with running MIDlets gets a second question in single mode; Cancel
					// or closing it keeps that suite while the loop goes on to the others.
					activeMIDletFound = true;
					this.askUserCurrentDscr = suiteDescriptor;
					this.askUserIsList = false;
					JOptionPane optionPaneRunning = new JOptionPane(ToolkitResources.getString("IMP-NG.REMOVE_IMLET_SUITE.WARN.RUNNING"), JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
					this.askUserDialog = optionPaneRunning.createDialog(this.deviceFrame, ToolkitResources.getString("IMP-NG.TAB_AMS.REMOVE.TITLE"));
					this.askUserDialog.setVisible(true);
					this.askUserDialog = null;
					res = optionPaneRunning.getValue();
					answer = JOptionPane.CANCEL_OPTION;
					if ((res != null) && res instanceof Integer) {
						answer = (Integer)res;
					}
					if (answer == JOptionPane.OK_OPTION) {
						activeMIDletFound = false;
						for (MIDletDescriptor dscr : selectedMIDlets) {
							dscr.setWaitStop();
							this.runIMletSuiteAction.stopMIDletSuite(dscr);
						}
					}
				}
				if (!activeMIDletFound) {
					// Reached for suites with nothing running and for suites whose running MIDlets
					// the user agreed to stop.
					this.runIMletSuiteAction.removeMIDletSuite(suiteDescriptor);
				}
			}
		}
	}
	
	/**
	 * Hide the visible user dialog once none of the suites it asks about
	 * remains pending.
	 * 
	 * @param suiteDescr
	 *            MIDlet suite descriptor.
	 */
	private void cancelDialog(MIDletSuiteDescriptor suiteDescr) {
		// Only a dialog that is still visible is touched; hiding a modal dialog returns its
		// setVisible(true) call in the method that opened it.
		if ((this.askUserDialog != null) && (this.askUserDialog.isVisible())) {
			if (this.askUserIsList) {
				// In list mode each changed suite is crossed off, and the dialog hides once the
				// list is empty; a question about two suites needs events for both before it
				// closes.
				if (this.askUserDscrs.contains(suiteDescr)) {
					this.askUserDscrs.remove(suiteDescr);
					if (this.askUserDscrs.size() < 1) {
						this.askUserDialog.setVisible(false);
					}
				}
			} else if (suiteDescr.equals(this.askUserCurrentDscr)) {
				// In single mode only the suite currently asked about closes the dialog.
				this.askUserDialog.setVisible(false);
			}
		}
	}
	
	/**
	 * Stop AMS tab.
	 */
	public void stop() {
		// Only the selection listener is removed; the table, buttons and action registration stay
		// in place.
		this.tableImlets.removeListSelectionListener(this);
	}
	
	/**
	 * Imlets list model.
	 */
	private class ListIMletsModel extends AbstractListModel {
		
		/**
		 * Imlets descriptors array.
		 */
		private MIDletDescriptor[] dscrs;
	
		/**
		 * Class constructor.
		 * 
		 * @param dscrs array IMlet descriptors
		 */
		ListIMletsModel(MIDletDescriptor[] dscrs) {
			// The array is held as given, and its order must match selectedMIDlets for the index
			// mapping in runImlets.
			this.dscrs = dscrs;
		}
	
		/**
		 * Get size.
		 */
		public int getSize() {
			return this.dscrs.length;
		}
	
		/**
		 * Get element at index.
		 */
		public Object getElementAt(int index) {
			// The list shows each MIDlet's display name.
			return this.dscrs[index].getDisplayName();
		}
		
	}
	
	/**
	 * Information field text area with current font and proper width.
	 */
	private static class InfoFieldArea extends JTextArea {
		
		/**
		 * Class constructor.
		 * 
		 * @param text
		 *            to embed in scroll/text area.
		 */
		public InfoFieldArea(String text) {
			super(text);
			// The label font makes field text match the surrounding labels, and wrapping is at
			// word boundaries.
			super.setFont(new JLabel().getFont());
			super.setLineWrap(true);
			super.setWrapStyleWord(true);
			super.setOpaque(false);
			super.setEditable(false);
		}
		
		/**
		 * Zero preferred width, so the area follows the width of its container.
		 * 
		 * @return preferable viewport size.
		 */
		public Dimension getPreferredScrollableViewportSize() {
			Dimension bareSize = super.getPreferredScrollableViewportSize();
			// The container sets the width while the wrapped text keeps its preferred height.
			return new Dimension(0, bareSize.height);
		}
		
	}
}

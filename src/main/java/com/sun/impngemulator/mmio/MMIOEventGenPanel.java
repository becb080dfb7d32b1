/*
 * Swing tab that lets a user pick an MMIO device that supports events, one of its raw memory
 * blocks and an integer event id, then sends that event through MMIOBridge on its own thread. The
 * setters wire the panel in: setMmioManager makes it the manager's event listener, so events
 * reported through eventDispatched take the same dispatchEvent path as a button press. start
 * builds the UI from mmioManager and helpTopicsAction, so their setters must run before it. The
 * send button also uses parent for its dialogs. Rows in the device combo box map by position to
 * eventSupportingDevices.
 */
package com.sun.impngemulator.mmio;

import com.sun.jme.toolkit.bootstrap.StringUtils;
import com.sun.kvem.ConfigDependentTab;
import com.sun.kvem.ExternalEventManager;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.apache.log4j.Logger;

public class MMIOEventGenPanel extends JPanel
	implements EventListener, EventGenUI, ConfigDependentTab {
    
    private static final Logger LOGGER = Logger.getLogger(MMIOEventGenPanel.class);
    private static final int DEFAULT_EVENT_ID = 1;
    
    private MMIOManager mmioManager;
    private Action helpTopicsAction;
    private ExternalEventManager parent;
    private String[] apiName;
    /**
     * Only devices with events supported, rebuilt on each getMainPanel call. Index i here is row i
     * of devicesComboBox, which is how the send button and updateBlocksComboBox find the chosen
     * device.
     */
    private List<MMIODevice> eventSupportingDevices = new ArrayList<MMIODevice>();
    private JComboBox devicesComboBox;
    private JComboBox blocksComboBox;

    /**
     * Keeps the event id field to text that parses as an int, or a lone "-" so a negative number
     * can be typed. Each edit builds the text as it would look afterwards and silently drops the
     * edit if that text is invalid.
     */
    private static class EventIDDocumentFilter extends DocumentFilter {

	public void insertString(DocumentFilter.FilterBypass fb, int offset,
		String string, AttributeSet attr) throws BadLocationException {

	    // For example, inserting "3" at offset 1 of "12" gives "132", which passes, while "a"
	    // would give "1a2" and is dropped.
	    StringBuilder changedDocument = new StringBuilder();
	    changedDocument.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
	    changedDocument.insert(offset, string);

	    if (!valid(changedDocument.toString())) {
		return;
	    }

	    fb.insertString(offset, string, attr);
	}

	public void replace(DocumentFilter.FilterBypass fb, int offset, int length,
		String string, AttributeSet attr) throws BadLocationException {

	    StringBuilder changedDocument = new StringBuilder();
	    changedDocument.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
	    // Typing over a selection or pasting over text comes here: characters offset to
	    // offset+length are swapped for the new string before checking.
	    changedDocument.replace(offset, offset + length, string);

	    if (!valid(changedDocument.toString())) {
		return;
	    }

	    fb.replace(offset, length, string, attr);
	}

	/**
	 * Values outside int range, such as "2147483648", fail parseInt and are rejected. Removals are
	 * not filtered, so the field can still become empty or "-"; the send button handles that.
	 */
	private boolean valid(String document) {
	    try {
		if (document.equals("-")) {
		    return true;
		}
		Integer.parseInt(document);
	    } catch (NumberFormatException ex) {
		return false;
	    }
	    return true;
	}
    }

    public void setMmioManager(MMIOManager mmioManager) {
	this.mmioManager = mmioManager;
	// Registering here routes events reported by the manager into eventDispatched.
	mmioManager.setEventListener(this);
    }

    public void setExternalEventManager(ExternalEventManager manager) {
	manager.register(this);
    }

    public void setParent(ExternalEventManager parent) {
	this.parent = parent;
    }

    /**
     * Name of the tab to be rendered in UI.
     */
    public String getTitle() {
	return ToolkitResources.getString("IMP-NG.TAB_MMIO.TITLE");
    }

    public JPanel getGUI() {
	return this;
    }

    /**
     * This panel provides no event data.
     * 
     * @param key ignored
     * 
     * @return always {@code null}
     */
    public String getEventData(String key) {
	return null;
    }

    /**
     * Sets the API Name array
     * 
     * @param apiNameList a string list of API names
     */
    public void setAPIName(String apiNameList) {
	// The parsed names are kept as an array for getAPIName.
	List apiNames = StringUtils.parseList(apiNameList);
	apiName = (String[]) apiNames.toArray(new String[apiNames.size()]);
    }

    /**
     * Returns the API Name array
     */
    public String[] getAPIName() {
	return this.apiName;
    }
    
    /**
     * Set the Action that will be used when the *Help Topics* button 
     * is pressed.
     *   
     * @param helpTopicsAction action of the help button
     */
    public void setHelpTopicsAction(final Action helpTopicsAction) {
	this.helpTopicsAction = helpTopicsAction;
    }
    
    public Action getHelpTopicsAction() {
	return this.helpTopicsAction;
    }

    public void start() {
	createUI();
    }

    /**
     * Implementation of the {@link EventListener} interface.
     * Called when an event with {@code eventId} is spawned from
     * device with id {@code deviceId} and pointing to a
     * physical address {@code addr}.
     * 
     * @param deviceId    id of the device that generated event
     * @param addr        address associated with the event
     * @param eventId     event id
     */
    public void eventDispatched(int deviceId, int addr, int eventId) {
	// Each reported event is re-sent asynchronously, exactly as if the send button had been
	// pressed.
	dispatchEvent(deviceId, addr, eventId);
    }
    
    /**
     * Returns true when there is no config reader or no configured device supports events. It
     * checks the reader's device entries, not the device list that getMainPanel uses.
     */
    public boolean isEmptyConfiguration() {
	MMIOConfigReader reader = mmioManager.getConfigReader();
	if (reader != null) {
	    for (int i = 0; i < reader.getDeviceCount(); ++i) {
		if (reader.getDeviceEventSupported(i)) {
		    return false;
		}
	    }
	}
	return true;
    }

    // private portion for UI

    private void createUI() {
	setLayout(new BorderLayout(0, 0));
	setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	// PAGE_START keeps the form at its preferred height at the top, with the help button along the
	// bottom.
	add(getMainPanel(), BorderLayout.PAGE_START);
	add(getHelpButtonPanel(), BorderLayout.SOUTH);
    }
    
    private JPanel getMainPanel() {
	JLabel deviceLabel = new JLabel(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.MMIO.DEVICE_LABEL"));
	JLabel blockLabel = new JLabel(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.MMIO.BLOCK_LABEL"));
	JLabel eventIdLabel = new JLabel(ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.MMIO.EVENT_ID_LABEL"));
	
	// The list is a field, so it is cleared first to avoid duplicate entries if the UI is built
	// again.
	eventSupportingDevices.clear();
	for (MMIODevice dev : mmioManager.getMMIODevices()) {
	    if (dev.getEventSupported()) {
		eventSupportingDevices.add(dev);
	    }
	}
	
	String[] devicesList = new String[eventSupportingDevices.size()];
	for (int i = 0; i < devicesList.length; ++i) {
	    MMIODevice dev = eventSupportingDevices.get(i);
	    // The device name fills the resource pattern's first argument to form the row text.
	    devicesList[i] = MessageFormat.format(
		    ToolkitResources.getString("IMP-NG.TAB_MMIO.DEVICES.FORMAT"), dev.getName());
	}
	
	blocksComboBox = new JComboBox();
	blocksComboBox.setRenderer(new DefaultListCellRenderer() {

	    @Override
	    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// getText is read after the super call, so it holds the text just rendered for this row,
		// prefixed by the localized accessible name.
		comp.getAccessibleContext().setAccessibleName(
			ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.MMIO.BLOCK_A11Y_NAME") + " " + getText());
		return comp;
	    }
	});
	blockLabel.setLabelFor(blocksComboBox);

	devicesComboBox = new JComboBox(devicesList);
	devicesComboBox.setRenderer(new DefaultListCellRenderer() {

	    @Override
	    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		comp.getAccessibleContext().setAccessibleName(
			ToolkitResources.getString("IMP-NG.EXTERNAL_EVENTS.MMIO.DEVICE_A11Y_NAME") + " " + getText());
		return comp;
	    }
	});
	deviceLabel.setLabelFor(devicesComboBox);

	// Must run after both boxes exist. A combo box built from a non-empty array starts on its
	// first row; an empty one has index -1 and gets an empty block list.
	updateBlocksComboBox();
	devicesComboBox.addActionListener(new ActionListener() {

	    public void actionPerformed(ActionEvent e) {
		updateBlocksComboBox();
	    }
	});

	// The default "1" is valid under the filter installed next.
	final JTextField eventField = new JTextField(String.valueOf(DEFAULT_EVENT_ID));
	((AbstractDocument)eventField.getDocument()).setDocumentFilter(new EventIDDocumentFilter());
	eventField.getAccessibleContext().setAccessibleName(ToolkitResources.getString(
		"IMP-NG.EXTERNAL_EVENTS.MMIO.EVENT_ID_A11Y_NAME"));
	
	eventIdLabel.setLabelFor(eventField);
	
	JButton sendEventButton = new JButton();
	ToolkitResources.setLocalizedText(sendEventButton, ToolkitResources.getString(
		"IMP-NG.EXTERNAL_EVENTS.MMIO.SEND_EVENT_TITLE"));
	
	sendEventButton.addActionListener(new ActionListener() {

	    public void actionPerformed(ActionEvent e) {

		// With no device or no memory block to pick, there is nothing to send.
		if (devicesComboBox.getSelectedIndex() < 0 || blocksComboBox.getSelectedIndex() < 0) {
		    return;
		}
		// The block index is looked up in the same device's raw memory list, in the order
		// updateBlocksComboBox used to fill the box.
		final MMIODevice emulatorDevice = eventSupportingDevices.get(devicesComboBox.getSelectedIndex());
		final int deviceId = emulatorDevice.getId();
		final int addr = emulatorDevice.getRawMemoryBlocks().get(blocksComboBox.getSelectedIndex()).getAddress();
		int eventIDValue = -1;
		try {
		    // Text left empty or as "-" by deletions throws here and shows the error dialog.
		    eventIDValue = Integer.parseInt(eventField.getText());
		} catch (NumberFormatException ex) {
		    JOptionPane.showMessageDialog(parent.getFrame(), ToolkitResources.getString(
			    "IMP-NG.EXTERNAL_EVENTS.MMIO.WRONG_EVENT_ID_MSG"));
		    return;
		}

		// Runs on a new thread, so the confirmation dialog appears as soon as sending starts, not
		// after the bridge call returns.
		dispatchEvent(deviceId, addr, eventIDValue);
		
		JOptionPane.showMessageDialog(parent.getFrame(), ToolkitResources.getString(
			"IMP-NG.EXTERNAL_EVENTS.MMIO.SENT_EVENT_MSG"));
	    }
	});

	JPanel mainPanel = new JPanel();
	mainPanel.setLayout(new GridBagLayout());

	// Column 0 holds labels with no extra width. Column 1 holds the inputs with weightx 1 so they
	// stretch. The button sits in row 3, aligned to the line end.
	mainPanel.add(deviceLabel,
	    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
		GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
	mainPanel.add(devicesComboBox,
	    new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
		GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	
	mainPanel.add(blockLabel,
	    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
		GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
	mainPanel.add(blocksComboBox,
	    new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
		GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	
	mainPanel.add(eventIdLabel,
	    new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
		GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
	mainPanel.add(eventField,
	    new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
		GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

	mainPanel.add(sendEventButton,
	    new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END,
		GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

	return mainPanel;
    }

    /**
     * Replaces the blocks model to match the selected device. The new model selects the first
     * block, or nothing when the device has no blocks.
     */
    private void updateBlocksComboBox() {
	int selectedDeviceIndex = devicesComboBox.getSelectedIndex();
	String[] blockList;
	if (selectedDeviceIndex < 0) {
	    blockList = new String[0];
	} else {
	    List<RawMemory> rawMemoryBlocks = eventSupportingDevices.get(selectedDeviceIndex).getRawMemoryBlocks();
	    blockList = new String[rawMemoryBlocks.size()];
	    for (int i = 0; i < blockList.length; ++i) {
		blockList[i] = rawMemoryBlocks.get(i).getName();
	    }
	}
	blocksComboBox.setModel(new DefaultComboBoxModel(blockList));
    }
    
    /**
     * Returns a panel containing *Help Topics* button.
     * 
     * @return the help button panel
     */
    private JPanel getHelpButtonPanel() {
	JPanel helpButtonPanel = new JPanel(
		new FlowLayout(FlowLayout.RIGHT));
	JButton helpTopicsButton = new JButton();
	ToolkitResources.setLocalizedText(helpTopicsButton, ToolkitResources.getString(
		"IMP-NG.EXTERNAL_EVENTS.MMIO.HELP_BUTTON.TITLE"));
	// helpTopicsAction is read once, when the button is built.
	helpTopicsButton.addActionListener(helpTopicsAction);
	helpButtonPanel.add(helpTopicsButton);
	
	return helpButtonPanel;
    }

    private void dispatchEvent(final int deviceId, final int addr, final int eventId) {
	// A fresh thread per event keeps the bridge call off the Swing event thread and off the
	// caller's thread. Separate threads also mean back-to-back events are not ordered relative to
	// each other.
	new Thread(new Runnable() {

	    public void run() {
		
		LOGGER.debug("Send MMIO event. Device id: " + 
			deviceId + ", address: " + addr + ", event id: " + eventId);
		
		MMIOBridge.despatchMMIOEvent(deviceId, addr, eventId);
	    }
	}, "MMIO Event sending thread").start();
    }
}

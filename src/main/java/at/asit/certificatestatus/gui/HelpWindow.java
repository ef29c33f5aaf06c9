package at.asit.certificatestatus.gui;

import at.asit.certificatestatus.configuration.ConfigurationFile;
import at.asit.certificatestatus.configuration.Launcher;
import at.asit.certificatestatus.util.Utils;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Window that shows the help pages.
 * 
 */
public class HelpWindow {

	/**
	 * The browserwindow of the Help window.
	 */
	private final Browser browser;
	/**
	 * The shell of the Help window.
	 */
	private Shell dialog;

	/**
	 * Properties that hold the topics.
	 */
	private Properties toc = new Properties();

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 *            A Shell which will be the parent of the new instance
	 * @throws IOException
	 *             error while opening the table of content file
	 * @throws FileNotFoundException
	 *             error while opening the table of content file
	 * @throws SWTError
	 *             error during SWT processing
	 */
	public HelpWindow(Shell parent) throws SWTError, FileNotFoundException, IOException {
		// The table of contents maps topic title to a page path relative to the help directory;
		// the help path comes from the message bundle, so it is language specific.
		try (FileInputStream in = new FileInputStream(ConfigurationFile.getConfigDir()
				+ Utils.getMessage("Configuration.path.help") + File.separator + "toc.properties")) {
			toc.load(in);
		}
		dialog = new Shell(parent, SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX
				| SWT.RESIZE);
		dialog.setLayout(new FillLayout());
		dialog.setSize(1024, 700);
		dialog.setText(Utils.getMessage("StartShell.mntmHelp.text"));

		Composite comp = new Composite(dialog, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));

		// The list allows multiple selections, but only the first selected topic is opened.
		final List list = new List(comp, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
		GridData data = new GridData(GridData.FILL_VERTICAL);
		list.setLayoutData(data);
		populateTopics(list);

		browser = new Browser(comp, SWT.NONE);
		data = new GridData(GridData.FILL_BOTH);
		browser.setLayoutData(data);
		// The window opens on the overview page whatever topic is listed first.
		browser.setUrl(ConfigurationFile.getConfigDir()
				+ Utils.getMessage("Configuration.path.help") + File.separator
				+ "Topics/Overview.htm");
		// The location listener keeps the list selection in step with the page that is currently
		// shown.
		browser.addLocationListener(new LocationListener(list));
		browser.addTitleListener(new TitleListener());

		list.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// a control-click can leave no topic selected
				if (list.getSelectionCount() == 0)
					return;
				browser.setUrl(ConfigurationFile.getConfigDir()
						+ Utils.getMessage("Configuration.path.help") + File.separator
								+ toc.getProperty(list.getSelection()[0]));
			}
		});
	}

	/**
	 * Populate the Listbox with the topics from toc.
	 *
	 * @param list
	 *            the listbox
	 */
	private void populateTopics(List list) {

		// Topic titles are sorted alphabetically, independent of their order in the file.
		java.util.List<String> sortedtoc = new LinkedList<String>(toc.stringPropertyNames());
		Collections.sort(sortedtoc);

		for (String topic : sortedtoc) {
			list.add(topic);
		}
	}

	/**
	 * Listener to update the windows title.
	 */
	private final class TitleListener implements org.eclipse.swt.browser.TitleListener {
		public void changed(TitleEvent event) {
			// The window caption follows the loaded page's title, replacing the initial help text.
			dialog.setText(event.title);
		}
	}

	/**
	 * Listener to update topic listbox according to opened page.
	 */
	private final class LocationListener implements org.eclipse.swt.browser.LocationListener {
		/**
		 * the listbox.
		 */
		private final List list;

		/**
		 * Constructor.
		 * 
		 * @param list
		 *            the listbox
		 */
		private LocationListener(List list) {
			this.list = list;
		}

		@Override
		public void changing(LocationEvent event) {
			// if the url is not a file, open it in default browser
			if (!event.location.toLowerCase().startsWith("file:")) {
				// don't open it in an swt.browser
				event.doit = false;
				try {
					if (Desktop.isDesktopSupported()) {
						Desktop desktop = Desktop.getDesktop();
						desktop.browse(new URI(event.location));
					} else {
						// Without AWT desktop support, opening the link falls back to xdg-open;
						// failures are silent unless debugging.
						Runtime.getRuntime().exec("xdg-open " + event.location);
					}
				} catch (Exception e) {
					if (Launcher.debug) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void changed(LocationEvent event) {
			for (Object topic : toc.keySet()) {
				// Matching by path suffix; if more than one topic matches, the last one iterated
				// wins.
				if (event.location.endsWith(toc.getProperty((String) topic))) {
					// The selection is set only when it changes, so an unchanged page does not
					// redo it.
					if (list.getSelectionIndex() != list.indexOf((String) topic)) {
						list.setSelection(list.indexOf((String) topic));
					}
				}
			}
		}
	}

	/**
	 * Closes the HelpWindow.
	 */
	public void close() {
		this.dialog.close();
	}

	/**
	 * Disposes the HelpWindow.
	 */
	public void dispose() {
		this.dialog.dispose();
	}

	/**
	 * Returns the size.
	 * 
	 * @return the Rectangle of the HelpWindow.
	 */
	public Rectangle getBounds() {
		return this.dialog.getBounds();
	}

	/**
	 * Checks the enabled status.
	 * 
	 * @return <code>true</code> if the HelpWindow is enabled.
	 */
	public boolean getEnabled() {
		return this.dialog.getEnabled();
	}

	/**
	 * Returns the location.
	 * 
	 * @return the location of the HelpWindow.
	 */
	public Point getLocation() {
		return this.dialog.getLocation();
	}

	/**
	 * Returns the maximized state.
	 * 
	 * @return returns <code>true</code> if the HelpWindow is maximized.
	 */
	public boolean getMaximized() {
		return this.dialog.getMaximized();
	}

	/**
	 * Returns the minimized state.
	 * 
	 * @return returns <code>true</code> if the HelpWindow is minimized.
	 */
	public boolean getMinimized() {
		return this.dialog.getMinimized();
	}

	/**
	 * Returns the minimum size.
	 * 
	 * @return the minimum size of the HelpWindow.
	 */
	public Point getMinimumSize() {
		return this.dialog.getMinimumSize();
	}

	/**
	 * Returns the disposed state.
	 * 
	 * @return <code>true</code> if the HelpWindow has been disposed.
	 */
	public boolean isDisposed() {
		return this.dialog.isDisposed();
	}

	/**
	 * Returns the enabled state.
	 * 
	 * @return <code>true</code> if the HelpWindow is enabled.
	 */
	public boolean isEnabled() {
		return this.dialog.isEnabled();
	}

	/**
	 * Returns the visible state.
	 * 
	 * @return <code>true</code> if the HelpWindow is visible.
	 */
	public boolean isVisible() {
		return this.dialog.isVisible();
	}

	/**
	 * Sets the size and position of the HelpWindow.
	 * 
	 * @param x
	 *            the new x coordinate
	 * @param y
	 *            the new y coordinate
	 * @param width
	 *            the new width
	 * @param height
	 *            the new height
	 */
	public void setBounds(int x, int y, int width, int height) {
		this.dialog.setBounds(x, y, width, height);
	}

	/**
	 * Sets the size and position of the HelpWindow.
	 * 
	 * @param bounds
	 *            the bounding rectangle of the HelpWindow
	 */
	public void setBounds(Rectangle bounds) {
		this.dialog.setBounds(bounds);
	}

	/**
	 * Sets the full screen state of the HelpWindow.
	 * 
	 * @param fullScreen
	 *            the new fullscreen state
	 */
	public void setFullScreen(boolean fullScreen) {
		this.dialog.setFullScreen(fullScreen);
	}

	/**
	 * Sets the maximum state.
	 * 
	 * @param maximized
	 *            the new maximum state
	 */
	public void setMaximized(boolean maximized) {
		this.dialog.setMaximized(maximized);
	}

	/**
	 * Sets the minimum state.
	 * 
	 * @param minimized
	 *            the new minimized state
	 */
	public void setMinimized(boolean minimized) {
		this.dialog.setMinimized(minimized);
	}

	/**
	 * Sets the minimum size of the HelpWindow.
	 * 
	 * @param width
	 *            the minimum width for the HelpWindow
	 * @param height
	 *            the minimum height for the HelpWindow
	 */
	public void setMinimumSize(int width, int height) {
		this.dialog.setMinimumSize(width, height);
	}

	/**
	 * Sets the minimum size of the HelpWindow.
	 * 
	 * @param size
	 *            the minimum size for the HelpWindow
	 */
	public void setMinimumSize(Point size) {
		this.dialog.setMinimumSize(size);
	}

	/**
	 * Sets the size of the HelpWindow.
	 * 
	 * @param width
	 *            the new width
	 * @param height
	 *            the new height
	 */
	public void setSize(int width, int height) {
		this.dialog.setSize(width, height);
	}

	/**
	 * Sets the size of the HelpWindow.
	 * 
	 * @param size
	 *            the new size for the HelpWindow
	 */
	public void setSize(Point size) {
		this.dialog.setSize(size);
	}

	/**
	 * Forces all outstanding paint requests of the HelpWindow to be processed.
	 */
	public void update() {
		this.dialog.update();
	}

	/**
	 * Opens the dialog.
	 */
	public void open() {
		this.dialog.open();
	}
}

/*
 * Builds and shows a fixed-size window with the tool name, the version, a logo image and four
 * lines of organisation text, all on a white background. The texts come from message keys and the
 * logo from a classpath resource. run creates a fresh instance, lets createSShell place every
 * label at fixed coordinates, and opens its shell without running an event loop of its own. The
 * color, both fonts and the image are created in createSShell and freed together by a dispose
 * listener on the shell.
 */
package at.asit.certificatestatus.gui;

import at.asit.certificatestatus.util.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * AboutWindow Class. Shows the tool information.
 * 
 */
public class AboutWindow {

	/**
	 * AboutWindow.
	 */
	private Shell sShell = null;
	/**
	 * Tools name.
	 */
	private Label labelTool;
	/**
	 * Tool version.
	 */
	private Label labelVersion;
	/**
	 * Tool Logo.
	 */
	private Label labelImage;
	/**
	 * A-SIT name.
	 */
	private Label labelASIT;
	/**
	 * A-SIT homepage.
	 */
	private Label labelASITHTTP;
	/**
	 * A-SIT copyright.
	 */
	private Label labelASITCopyright;
	/**
	 * A-SIT license.
	 */
	private Label labelASITLicense;

	/**
	 * Opens a new about window.
	 * 
	 */
	public void run() {
		// A new instance is built here, so the fields of the object that run is called on stay
		// unset; the shell is held only by the new object.
		AboutWindow thisClass = new AboutWindow();
		thisClass.createSShell();
		thisClass.sShell.open();

	}

	/**
	 * This method initializes sShell.
	 * 
	 */

	public void createSShell() {

		// The color, fonts and logo are created without a device and disposed with the window.
		Color whiteColor = new Color(null, 255, 255, 255);

		// The shell has no parent and no layout, so every label below is placed at absolute
		// coordinates inside the 400 by 380 window.
		sShell = new Shell();
		sShell.setText(Utils.getMessage("GUI.Window"));
		sShell.setSize(new Point(400, 380));
		sShell.setBackground(whiteColor);

		Font font = new Font(null, "Arial", 14, SWT.BOLD);
		labelTool = new Label(sShell, SWT.NONE);
		labelTool.setBounds(new Rectangle(10, 15, 340, 25));
		labelTool.setFont(font);
		labelTool.setText(Utils.getMessage("GUI.ToolInfo.Name"));
		labelTool.setAlignment(SWT.CENTER);
		labelTool.setBackground(whiteColor);
		// The 14-point bold font is kept in its own variable because font is reassigned on the
		// next step; without this copy the dispose listener could not reach it and it would never
		// be freed.
		final Font toolFont = font;

		font = new Font(null, "Arial", 10, SWT.CENTER);
		labelVersion = new Label(sShell, SWT.NONE);
		labelVersion.setBounds(new Rectangle(10, 40, 340, 20));
		labelVersion.setFont(font);
		labelVersion.setText(Utils.getMessage("GUI.ToolInfo.Version"));
		labelVersion.setAlignment(SWT.CENTER);
		labelVersion.setBackground(whiteColor);

		labelImage = new Label(sShell, SWT.NONE);
		InputStream input = AboutWindow.class.getClassLoader()
				.getResourceAsStream("icons/A-SIT_Logo_big.gif");

		ImageData imageInput = new ImageData(input);
		// ImageData has already decoded the whole GIF, so the stream can be closed before the
		// Image is made; a failure to close is ignored.
		try {
			input.close();
		} catch (IOException e) {
		}
		Image image = new Image(null, imageInput);
		labelImage.setBounds(new Rectangle(10, 65, 340, 140));
		labelImage.setAlignment(SWT.CENTER);
		labelImage.setImage(image);
		labelImage.setBackground(whiteColor);

		labelASIT = new Label(sShell, SWT.NONE);
		labelASIT.setFont(font);
		labelASIT.setAlignment(SWT.CENTER);
		labelASIT.setBounds(new Rectangle(10, 210, 340, 20));
		labelASIT.setText(Utils.getMessage("GUI.ToolInfo.ASIT"));
		labelASIT.setBackground(whiteColor);

		labelASITHTTP = new Label(sShell, SWT.NONE);
		labelASITHTTP.setFont(font);
		labelASITHTTP.setAlignment(SWT.CENTER);
		labelASITHTTP.setBounds(new Rectangle(10, 230, 340, 20));
		labelASITHTTP.setText(Utils.getMessage("GUI.ToolInfo.ASITHomepage"));
		labelASITHTTP.setBackground(whiteColor);

		labelASITCopyright = new Label(sShell, SWT.NONE);
		labelASITCopyright.setFont(font);
		labelASITCopyright.setAlignment(SWT.CENTER);
		labelASITCopyright.setBounds(new Rectangle(10, 250, 340, 20));
		labelASITCopyright.setText(Utils.getMessage("GUI.ToolInfo.Copyright"));
		labelASITCopyright.setBackground(whiteColor);

		labelASITLicense = new Label(sShell, SWT.NONE);
		labelASITLicense.setFont(font);
		labelASITLicense.setAlignment(SWT.CENTER);
		// The license label is 370 pixels wide and 100 tall, unlike the 20-pixel rows above it,
		// which gives room for longer text.
		labelASITLicense.setBounds(new Rectangle(10, 270, 370, 100));
		labelASITLicense.setText(Utils.getMessage("GUI.ToolInfo.License"));
		labelASITLicense.setBackground(whiteColor);

		// The same 10-point font is used by the version label and the four text labels, so one
		// dispose call frees it for all of them.
		final Font textFont = font;
		sShell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				whiteColor.dispose();
				toolFont.dispose();
				textFont.dispose();
				image.dispose();
			}
		});
	}

}

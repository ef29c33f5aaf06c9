/*
 * Supplies the icon and text for each TSLNode row in a JFace viewer. The icon is picked from the
 * node's validity, and the text is the node's toString.
 */
package at.asit.certificatestatus.gui;

import at.asit.certificatestatus.validator.tsl.model.TSLNode;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

public class TSLLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {
    /**
     * Loaded once when the class is initialised from the classpath icons and scaled to 16x16
     * pixels. All instances of the provider share them.
     */
    private static final Image IMG_FAIL;
    private static final Image IMG_OK;
    private static final Image IMG_UNKNOWN;

    private final List<ILabelProviderListener> listeners = new LinkedList<ILabelProviderListener>();

    static {
        ImageData data = new ImageData(TSLLabelProvider.class
                .getResourceAsStream("/icons/fail.png"));
        IMG_FAIL = new Image(null, data.scaledTo(16, 16));
        data = new ImageData(TSLLabelProvider.class
                .getResourceAsStream("/icons/ok.png"));
        IMG_OK = new Image(null, data.scaledTo(16, 16));
        data = new ImageData(TSLLabelProvider.class
                .getResourceAsStream("/icons/unknown.png"));
        IMG_UNKNOWN = new Image(null, data.scaledTo(16, 16));
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        // Returning false tells the viewer that no property change affects a label, so labels
        // refresh only when their element is refreshed.
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public Image getImage(Object element) {
        // VALID maps to the ok icon and INVALID to the fail icon; any other validity falls through
        // to the unknown icon.
        TSLNode.Validity validity = ((TSLNode) element).isValid();

        switch (validity) {
        case VALID:
            return IMG_OK;
        case INVALID:
            return IMG_FAIL;
        default:
            return IMG_UNKNOWN;
        }
    }

    @Override
    public StyledString getStyledText(Object element) {
        // The plain string is wrapped without any style ranges, so every row is drawn in the
        // default style.
        return new StyledString(element.toString());
    }
}

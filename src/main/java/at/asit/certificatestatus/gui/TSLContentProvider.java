/*
 * Feeds a JFace tree viewer from TSLNode objects. Each call casts its element to TSLNode and reads
 * children or the parent from it.
 */
package at.asit.certificatestatus.gui;

import at.asit.certificatestatus.validator.tsl.model.TSLNode;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class TSLContentProvider implements ITreeContentProvider {
  public void inputChanged(Viewer v, Object oldInput, Object newInput) {
  }

  public void dispose() {
  }

  public Object[] getChildren(Object parentElement) {
    return ((TSLNode) parentElement).getChildren();
  }

  /**
   * The viewer input is itself a TSLNode: its children become the top-level rows, and the input
   * node is not shown.
   */
  public Object[] getElements(Object inputElement) {
    return getChildren(inputElement);
  }

  public Object getParent(Object element) {
    return ((TSLNode) element).getParent();
  }

  public boolean hasChildren(Object element) {
    // A null element has no children, so the viewer shows it without an expand arrow.
    if (element == null)
      return false;
    return ((TSLNode) element).getChildren().length > 0;
  }
}

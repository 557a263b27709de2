/*
 * Holds a stack of qualified element names describing the path from the document root to the
 * current element. Handlers compare whole paths with equals, and hashCode stays consistent with
 * that comparison.
 */
package dk.lansabex.nsp.accesshandler.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;

public class XMLContext {

  private final Stack<QName> context;

  public XMLContext() {
    context = new Stack<>();
  }

  private XMLContext(XMLContext clone) {
    context = (Stack<QName>) clone.context.clone();
  }

  public void push(final QName name) {
    context.push(name);
  }

  public QName pop() {
    return context.pop();
  }

  /**
   * Throws EmptyStackException when no element has been pushed, as pop does.
   */
  public QName current() {
    return context.peek();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    for (final QName qName : context) {
      sb.append(qName).append("/");
    }

    // drop the trailing separator
    if (sb.length() > 0) {
      sb.setLength(sb.length() - 1);
    }

    return sb.toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof XMLContext) {
      final XMLContext other = (XMLContext) obj;

      if (other.context.size() == context.size()) {
        // Sizes already match, so names are compared from the innermost outward, where paths most
        // often differ.
        for (int i = context.size() - 1; i >= 0; i--) {
          if (!context.get(i).equals(other.context.get(i))) {
            return false;
          }
        }

        return true;
      }
    }

    return false;
  }

  public List<QName> getContext() {
    return new ArrayList<>(context);
  }

  @Override
  public int hashCode() {
    // Delegates to the stack's element-wise list hash, so equal paths hash equally.
    return context.hashCode();
  }
}

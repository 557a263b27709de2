/*
 * Wraps the servlet request so its body is always read through one lazily created
 * NspServletInputStream, which the handler buffers and later readers share. It also exposes the
 * handler-owned security context as a read-only request attribute keyed by the SecurityContext
 * class name.
 */
package dk.lansabex.nsp.accesshandler;

import dk.lansabex.nsp.accesshandler.io.NspServletInputStream;
import dk.lansabex.nsp.security.SecurityContext;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;

public class NspServletRequest extends HttpServletRequestWrapper {

  private SecurityContext securityContext;
  private NspServletInputStream nspServletInputStream;
  private BufferedReader reader;

  public NspServletRequest(HttpServletRequest delegate) {
    super(delegate);
  }

  public NspServletInputStream getNspServletInputStream() throws IOException {
    return (NspServletInputStream) getInputStream();
  }

  public void setSecurityContext(SecurityContext securityContext) {
    this.securityContext = securityContext;
  }

  @Override
  public ServletInputStream getInputStream() throws IOException {
    // Created once and cached, so every caller, the handler or the servlet, gets the same buffered
    // stream.
    if (nspServletInputStream == null) {
      nspServletInputStream = new NspServletInputStream(super.getInputStream());
    }
    return nspServletInputStream;
  }

  @Override
  public BufferedReader getReader() throws IOException {
    // Reads from the same shared stream, so reader users see the buffered body.
    if (reader == null) {
      var encoding = getCharacterEncoding();
      reader = new BufferedReader(encoding == null
          ? new InputStreamReader(getInputStream(), StandardCharsets.ISO_8859_1)
          : new InputStreamReader(getInputStream(), encoding));
    }
    return reader;
  }

  @Override
  public Object getAttribute(String name) {
    // Answers from the field even when it is null, hiding any value the delegate holds under that
    // name.
    if (name != null && name.equals(SecurityContext.class.getName())) {
      return securityContext;
    }
    return super.getAttribute(name);
  }

  @Override
  public void setAttribute(String name, Object o) {
    // The attribute is backed only by setSecurityContext, so attempts to set it through the
    // attribute API are refused.
    if (name != null && name.equals(SecurityContext.class.getName())) {
      throw new IllegalArgumentException("Attribute " + SecurityContext.class.getName() + " can not be set");
    }
    super.setAttribute(name, o);
  }

  @Override
  public Enumeration<String> getAttributeNames() {
    var attributeNames = super.getAttributeNames();
    // The name is listed only while a context is set, matching what getAttribute returns.
    if (securityContext != null) {
      var list = Collections.list(attributeNames);
      list.add(SecurityContext.class.getName());
      attributeNames = Collections.enumeration(list);
    }
    return attributeNames;
  }

}

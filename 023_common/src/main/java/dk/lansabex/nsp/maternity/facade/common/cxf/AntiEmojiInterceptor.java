package dk.lansabex.nsp.maternity.facade.common.cxf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Removes emoji from an incoming SOAP message before it is parsed: every character outside the
 * Basic Multilingual Plane (written as a surrogate pair in UTF-16), which is where emoji lie. The
 * message is read as UTF-8.
 */
public class AntiEmojiInterceptor extends AbstractPhaseInterceptor<Message> {

  public AntiEmojiInterceptor() {
    super(Phase.RECEIVE);
  }

  @Override
  public void handleMessage(Message message) {
    InputStream in = message.getContent(InputStream.class);
    if (in == null) {
      return;
    }
    try {
      String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      StringBuilder kept = new StringBuilder(text.length());
      text.codePoints().filter(codePoint -> Character.isBmpCodePoint(codePoint)).forEach(kept::appendCodePoint);
      message.setContent(InputStream.class, new ByteArrayInputStream(kept.toString().getBytes(StandardCharsets.UTF_8)));
    } catch (IOException e) {
      throw new Fault(e);
    }
  }
}

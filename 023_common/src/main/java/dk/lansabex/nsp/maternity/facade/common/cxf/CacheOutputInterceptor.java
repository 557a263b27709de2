package dk.lansabex.nsp.maternity.facade.common.cxf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.interceptor.StaxOutEndingInterceptor;
import org.apache.cxf.interceptor.StaxOutInterceptor;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Holds back an outgoing message until it is fully written, so that the whole envelope can be
 * changed before it is sent (an IDWS request is signed over its body and headers). The message is
 * written into a cache; when writing ends, each envelope processor that interceptors added with
 * {@link #addEnvelopeProcessor} is applied in turn to the envelope bytes, and the result goes to
 * the real output stream.
 */
public class CacheOutputInterceptor extends AbstractPhaseInterceptor<Message> {

  static final String ORIGINAL_OUTPUT = CacheOutputInterceptor.class.getName() + ".original";
  static final String PROCESSORS = CacheOutputInterceptor.class.getName() + ".processors";

  public CacheOutputInterceptor() {
    super(Phase.PRE_STREAM);
    addBefore(StaxOutInterceptor.class.getName());
  }

  @Override
  public void handleMessage(Message message) {
    OutputStream original = message.getContent(OutputStream.class);
    if (original == null) {
      return;
    }
    message.put(ORIGINAL_OUTPUT, original);
    message.put(PROCESSORS, new ArrayList<UnaryOperator<byte[]>>());
    message.setContent(OutputStream.class, new CachedOutputStream());
    message.getInterceptorChain().add(new CacheOutputEndingInterceptor());
  }

  /** Has the processor change the envelope before it is sent; false when no cache is in place. */
  @SuppressWarnings("unchecked")
  public static boolean addEnvelopeProcessor(Message message, UnaryOperator<byte[]> processor) {
    List<UnaryOperator<byte[]>> processors = (List<UnaryOperator<byte[]>>) message.get(PROCESSORS);
    if (processors == null) {
      return false;
    }
    processors.add(processor);
    return true;
  }

  /** Runs once the message is written: processes the cached envelope and sends it on. */
  static class CacheOutputEndingInterceptor extends AbstractPhaseInterceptor<Message> {

    CacheOutputEndingInterceptor() {
      super(Phase.PRE_STREAM_ENDING);
      addAfter(StaxOutEndingInterceptor.class.getName());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message message) {
      OutputStream original = (OutputStream) message.get(ORIGINAL_OUTPUT);
      try (CachedOutputStream cache = (CachedOutputStream) message.getContent(OutputStream.class)) {
        cache.flush();
        byte[] envelope = cache.getBytes();
        for (UnaryOperator<byte[]> processor : (List<UnaryOperator<byte[]>>) message.get(PROCESSORS)) {
          envelope = processor.apply(envelope);
        }
        original.write(envelope);
        original.flush();
        message.setContent(OutputStream.class, original);
      } catch (IOException e) {
        throw new Fault(e);
      }
    }
  }
}

/*
 * Runs the DGWS or OIO-IDWS security check for one Undertow exchange: on the way in it validates
 * the SOAP request, and on the way out it processes the written response. Both handleRequest and
 * handleResponse first check the Content-Type header for a multipart/related value and then choose
 * the plain or multipart path. Each path dispatches on the SecurityProtocol stored in the
 * exchange's NspSecurityContext. Requests whose URI matches the SKIP pattern are passed through
 * untouched in both directions. One instance is bound to one exchange, and the request side must
 * run first so that the context's federation is set and failures are recorded.
 */
package dk.lansabex.nsp.accesshandler.security;

import dk.lansabex.nsp.accesshandler.HttpServerExchangeAttachments;
import dk.lansabex.nsp.accesshandler.NspServletRequest;
import dk.lansabex.nsp.accesshandler.NspServletResponse;
import dk.lansabex.nsp.accesshandler.config.NspSecurityProtocolHandlerPatternMatcher;
import dk.lansabex.nsp.accesshandler.io.NspServletOutputStream;
import dk.lansabex.nsp.accesshandler.io.NspWriter;
import dk.lansabex.nsp.accesshandler.mtom.MultipartRelatedBuffer;
import dk.lansabex.nsp.accesshandler.mtom.MultipartRelatedParser;
import dk.lansabex.nsp.accesshandler.security.dgws.DgwsProtocolHandler;
import dk.lansabex.nsp.accesshandler.security.oioidws.OioIdwsProtocolHandler;

import io.undertow.server.HttpServerExchange;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class NspSoapSecurityProtocolHandler
{
   private static final Logger LOG = Logger.getLogger(NspSoapSecurityProtocolHandler.class.getName());
   /**
    * Shared pattern matcher. Every handler method tests the request URI against it, even on the
    * response side, so a skipped URI is never inspected in either direction.
    */
   private static final NspSecurityProtocolHandlerPatternMatcher SKIP = new NspSecurityProtocolHandlerPatternMatcher();
   private final HttpServerExchange exchange;
   /**
    * The security context is read from the exchange attachment once, at construction. Whatever
    * attached it must do so before this handler is created, or the handler methods fail on a null
    * context.
    */
   private final NspSecurityContext securityContext;


   public NspSoapSecurityProtocolHandler(HttpServerExchange exchange)
   {
      this.exchange = exchange;
      this.securityContext = (NspSecurityContext)exchange.getAttachment(HttpServerExchangeAttachments.SECURITY_ENTRY);
   }

   /**
    * Selects the plain or multipart request path from the request headers, unless an earlier stage
    * has already attached a rejection to the exchange.
    */
   public void handleRequest(NspServletRequest nspServletRequest) throws IOException, ParserConfigurationException, SAXException, TransformerException
   {
      // Continue processing only, when request has not earlier been rejected
      if ( exchange.getAttachment(HttpServerExchangeAttachments.REQUEST_REJECTION) != null )
         return;

      // Present only when the request Content-Type is multipart (MTOM). The returned value is
      // passed on so the buffer can find the part boundaries.
      Optional<String> multipartContentType = MultipartRelatedParser.getMultipartContentType(exchange.getRequestHeaders());

      if( multipartContentType.isPresent() )
         handleMultipartRequestSecurityProtocol(nspServletRequest, multipartContentType.get());
      else
         handleRequestSecurityProtocol(nspServletRequest);

   }

   /**
    * Unlike handleRequest, this has no rejection check; it decides between the paths from the
    * response headers alone.
    */
   public void handleResponse(NspServletResponse nspServletResponse) throws IOException, ParserConfigurationException, TransformerException, SAXException
   {
      Optional<String> multipartContentType = MultipartRelatedParser.getMultipartContentType(exchange.getResponseHeaders());
      if( multipartContentType.isPresent() )
         handleMultipartResponseSecurityProtocol(nspServletResponse, multipartContentType.get());
      else
         handleResponseSecurityProtocol(nspServletResponse);
   }

   /**
    * Feeds the captured request body to the protocol handler that matches the context's protocol.
    * When no protocol is set, it only records the federation.
    */
   public void handleRequestSecurityProtocol(NspServletRequest nspServletRequest) throws IOException, ParserConfigurationException, SAXException
   {
      if( !SKIP.matches(exchange.getRequestURI()) )
      {
         SecurityProtocol securityProtocol = securityContext.getSecurityProtocol();
         // The federation is set before the protocol check, so the context carries it even when
         // the protocol is null and no validation follows.
         securityContext.setFederation( NspFederation.getFederation() );
         if ( securityProtocol != null )
         {
            // Only DGWS and OIO_IDWS have a branch here; any other value, such as JTP_H, ends in
            // IllegalStateException.
            switch ( securityProtocol )
            {
               case DGWS:

                  try (InputStream inputStream = nspServletRequest.getNspServletInputStream().makeInputStream())
                  {
                      DgwsProtocolHandler dgwsHandler = new DgwsProtocolHandler( securityContext );
                      dgwsHandler.handleRequest( inputStream );
                  }
                  catch( Exception e )
                  {
                      // The context is marked as failed before the exception is rethrown, so later
                      // stages see a failed context even if an outer layer swallows the exception.
                      // The rethrow keeps the checked exception types declared on the method.
                      securityContext.markAsFailed();
                      throw e;
                  }

                  break;
               case OIO_IDWS:
                  try (InputStream inputStream = nspServletRequest.getNspServletInputStream().makeInputStream())
                  {
                     OioIdwsProtocolHandler oioIdwsHandler = new OioIdwsProtocolHandler( securityContext );
                     oioIdwsHandler.handleRequest( inputStream );
                  }
                  catch( Exception e )
                  {
                      securityContext.markAsFailed();
                      throw e;
                  }
                  break;
               default:
                  throw new IllegalStateException( "Unknown security protocol " + securityProtocol );
            }
         }
      }
   }

   /**
    * Parses the whole multipart body into a MultipartRelatedBuffer and hands the buffer, not a
    * stream, to the protocol handler. The buffer is closed when the try block ends.
    */
   public void handleMultipartRequestSecurityProtocol(NspServletRequest nspServletRequest, String multipartContentType) throws IOException, ParserConfigurationException, TransformerException, SAXException
   {
      if( !SKIP.matches(exchange.getRequestURI()) )
      {
         try( MultipartRelatedBuffer multipartRelatedBuffer = new MultipartRelatedBuffer() )
         {
            InputStream multipartInputStream = nspServletRequest.getNspServletInputStream().makeInputStream();

            // The body is parsed before the protocol is looked up, so a multipart request is
            // buffered even when the protocol is null and nothing validates it.
            multipartRelatedBuffer.read( multipartInputStream, multipartContentType );

            SecurityProtocol securityProtocol = securityContext.getSecurityProtocol();

            securityContext.setFederation( NspFederation.getFederation() );

            if ( securityProtocol != null )
            {
               switch ( securityProtocol )
               {
                  case DGWS:
                     try
                     {
                        DgwsProtocolHandler dgwsHandler = new DgwsProtocolHandler(securityContext);
                        dgwsHandler.handleMultipartRequest( multipartRelatedBuffer );
                     }
                     catch( Exception e )
                     {
                        // Failure handling matches the plain request path: the context is marked
                        // failed and the exception is rethrown.
                        securityContext.markAsFailed();
                        throw e;
                     }

                     break;
                  case OIO_IDWS:
                     try
                     {
                        OioIdwsProtocolHandler oioIdwsHandler = new OioIdwsProtocolHandler( securityContext );
                        oioIdwsHandler.handleMultipartRequest( multipartRelatedBuffer );
                     }
                     catch( Exception e )
                     {
                         securityContext.markAsFailed();
                        throw e;
                     }
                     break;
                  default:
                     throw new IllegalStateException( "Unknown security protocol " + securityProtocol );
               }
            }
         }
      }
   }

   /**
    * Processes the response after the servlet has written it. Failures here are not marked on the
    * context; exceptions just propagate.
    */
   public void handleResponseSecurityProtocol(NspServletResponse nspServletResponse) throws IOException, ParserConfigurationException, TransformerException, SAXException
   {
      if( !SKIP.matches( exchange.getRequestURI() ) )
      {
         SecurityProtocol securityProtocol = securityContext.getSecurityProtocol();
         if ( securityProtocol != null )
         {
            // A response is written through either an output stream or a writer. The output stream
            // takes precedence, and when both are null the response is left untouched.
            NspServletOutputStream nspServletOutputStream = nspServletResponse.getNspServletOutputStream();
            NspWriter nspWriter = nspServletResponse.getNspWriter();

            switch ( securityProtocol )
            {
               case DGWS:
                  if ( nspServletOutputStream != null )
                  {
                     try (InputStream inputStream = nspServletOutputStream.makeInputStream())
                     {
                        DgwsProtocolHandler dgwsHandler = new DgwsProtocolHandler(securityContext);
                        // The captured content is read through makeInputStream, and the same
                        // output stream is given to the handler as the target it writes to. The
                        // DGWS handler also gets the exchange, which the OIO-IDWS handler below
                        // does not.
                        dgwsHandler.handleResponse(exchange, inputStream, nspServletOutputStream );
                     }
                  }
                  else if ( nspWriter != null )
                  {
                     try (InputStream inputStream = nspWriter.makeInputStream())
                     {
                        DgwsProtocolHandler dgwsHandler = new DgwsProtocolHandler(securityContext);
                        dgwsHandler.handleResponse(exchange, inputStream, nspWriter );
                     }
                  }
                  break;
               case OIO_IDWS:
                  if ( nspServletOutputStream != null )
                  {
                     try (InputStream inputStream = nspServletOutputStream.makeInputStream())
                     {
                        OioIdwsProtocolHandler oioIdwsHandler = new OioIdwsProtocolHandler( securityContext );
                        oioIdwsHandler.handleResponse(inputStream, nspServletOutputStream );
                     }
                  }
                  else if ( nspWriter != null )
                  {
                     try (InputStream inputStream = nspWriter.makeInputStream())
                     {
                        OioIdwsProtocolHandler oioIdwsHandler = new OioIdwsProtocolHandler( securityContext );
                        oioIdwsHandler.handleResponse(inputStream, nspWriter );
                     }
                  }
                  break;
               default:
                  throw new IllegalStateException("Unknown security protocol " + securityProtocol);
            }
         }
      }
   }

   /**
    * Works like handleResponseSecurityProtocol, except that the captured content is first parsed
    * as multipart/related using the response Content-Type before it goes to the protocol handler.
    */
   public void handleMultipartResponseSecurityProtocol(NspServletResponse nspServletResponse, String multipartContentType) throws IOException, ParserConfigurationException, TransformerException, SAXException
   {
      if( !SKIP.matches( exchange.getRequestURI() ) )
      {
         SecurityProtocol securityProtocol = securityContext.getSecurityProtocol();
         if ( securityProtocol != null )
         {
            NspServletOutputStream nspServletOutputStream = nspServletResponse.getNspServletOutputStream();
            NspWriter nspWriter = nspServletResponse.getNspWriter();
            switch( securityProtocol )
            {
               case DGWS:
                  if( nspServletOutputStream != null )
                  {
                     // The buffer and the stream share one try-with-resources, so both are closed,
                     // in reverse order, even when parsing or handling throws.
                     try( MultipartRelatedBuffer multipartRelatedBuffer = new MultipartRelatedBuffer();
                          InputStream multipartInputStream = nspServletOutputStream.makeInputStream() )
                     {
                        multipartRelatedBuffer.read(multipartInputStream, multipartContentType);
                        DgwsProtocolHandler dgwsHandler = new DgwsProtocolHandler(securityContext);
                        dgwsHandler.handleMultipartResponse(exchange, multipartRelatedBuffer, nspServletOutputStream );
                     }
                  }
                  else if( nspWriter != null )
                  {
                     try( MultipartRelatedBuffer multipartRelatedBuffer = new MultipartRelatedBuffer();
                          InputStream multipartInputStream = nspWriter.makeInputStream() )
                     {
                        multipartRelatedBuffer.read(multipartInputStream, multipartContentType);
                        DgwsProtocolHandler dgwsHandler = new DgwsProtocolHandler(securityContext);
                        dgwsHandler.handleMultipartResponse(exchange, multipartRelatedBuffer, nspWriter );
                     }
                  }
                  break;
               case OIO_IDWS:
                  if( nspServletOutputStream != null )
                  {
                     try( MultipartRelatedBuffer multipartRelatedBuffer = new MultipartRelatedBuffer();
                          InputStream multipartInputStream = nspServletOutputStream.makeInputStream() )
                     {
                        multipartRelatedBuffer.read(multipartInputStream, multipartContentType);
                        OioIdwsProtocolHandler oioIdwsProtocolHandler = new OioIdwsProtocolHandler(securityContext);
                        oioIdwsProtocolHandler.handleMultipartResponse(exchange, multipartRelatedBuffer, nspServletOutputStream );
                     }
                  }
                  else if( nspWriter != null )
                  {
                     try( MultipartRelatedBuffer multipartRelatedBuffer = new MultipartRelatedBuffer();
                          InputStream multipartInputStream = nspWriter.makeInputStream() )
                     {
                        multipartRelatedBuffer.read(multipartInputStream, multipartContentType);
                        OioIdwsProtocolHandler oioIdwsProtocolHandler = new OioIdwsProtocolHandler(securityContext);
                        oioIdwsProtocolHandler.handleMultipartResponse(exchange, multipartRelatedBuffer, nspWriter );
                     }
                  }
                  break;
               default:
                  throw new IllegalStateException( "Unknown security protocol " + securityProtocol );
            }
         }
      }
   }
}

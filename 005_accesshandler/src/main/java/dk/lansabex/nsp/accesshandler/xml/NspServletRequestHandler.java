/*
 * Links visitors into a singly linked chain so every XML stream event is delivered to each handler
 * in turn, in the order they were linked.
 */
package dk.lansabex.nsp.accesshandler.xml;

import javax.xml.stream.XMLStreamReader;

/**
 * A servlet request handler, is a handler for servlet request specific code. The request handler
 * can parse an XML Stream of events and send them all to the next request handler registered 
 * using {@link #setNextVisitor(NspServletRequestHandler)}
 *
 */
public abstract class NspServletRequestHandler implements XMLStreamVisitor{
	
	private NspServletRequestHandler next;
	
	/**
	 * This method ensures, that first the current handler gets a hold of the XML event, 
	 * and then the next handler will get it afterwards.
	 * 
	 * @param event is the type of event see {@link XMLStreamReader#getEventType()}
	 * @param reader is the XMLStreamReader for reading the current XMLEvent. 
	 * @param context is the XML Context, which describes where in the current dom tree, these events are coming from.
	 */
	public final void chainVisit(int event, XMLStreamReader reader, XMLContext context) {
		// The current handler always sees the event before any later one; events reach the tail by
		// recursion, so each extra link adds stack depth for every event.
		visit(event, reader, context);

		if (next != null) {
			next.chainVisit(event, reader, context);
		}
	}

	/**
	 * Add a Next Visitor handler, this will be called, when the current Visitor has done handling the XML event. 
	 * 
	 * @param visitor which will be called afterwards.
	 */
	public void setNextVisitor(NspServletRequestHandler visitor) {
		// Replaces any previous successor rather than appending; passing null ends the chain here.
		next = visitor;
	}
}

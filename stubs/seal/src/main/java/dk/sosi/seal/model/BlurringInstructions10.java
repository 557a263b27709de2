/*
 * Stand-in for SEAL's BlurringInstructions10: blurring instructions of version 1.0.
 */
package dk.sosi.seal.model;

import org.w3c.dom.Element;

public class BlurringInstructions10 extends BlurringInstructions {

    public BlurringInstructions10(Element instructions) {
        super(instructions);
    }
}

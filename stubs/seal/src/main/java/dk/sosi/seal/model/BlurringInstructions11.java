/*
 * Stand-in for SEAL's BlurringInstructions11: blurring instructions of version 1.1.
 */
package dk.sosi.seal.model;

import org.w3c.dom.Element;

public abstract class BlurringInstructions11 extends BlurringInstructions {

    protected BlurringInstructions11(Element instructions) {
        super(instructions);
    }
}

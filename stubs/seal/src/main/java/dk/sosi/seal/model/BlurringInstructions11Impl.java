/*
 * Stand-in for SEAL's BlurringInstructions11Impl: version 1.1 blurring instructions read from
 * their element.
 */
package dk.sosi.seal.model;

import org.w3c.dom.Element;

public class BlurringInstructions11Impl extends BlurringInstructions11 {

    public BlurringInstructions11Impl(Element instructions) {
        super(instructions);
    }
}

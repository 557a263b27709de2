/*
 * Checks that Timing's Handler and RequestContent stopwatches run independently: Handler spans the
 * 100 ms sleep, while RequestContent, started and stopped after it, measures under 100 ms.
 */
package dk.lansabex.nsp.accesshandler;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class TimingTest {
	@Test
	public void test() throws Exception {
		Timing.Handler.start();
		Thread.sleep(100);
		Timing.RequestContent.start();
		Timing.RequestContent.stop();		
		Timing.Handler.stop();
	
		Assertions.assertTrue(Timing.Handler.duration().toMillis() >= 100L);
		Assertions.assertTrue(Timing.RequestContent.duration().toMillis() < 100L);
	}
}

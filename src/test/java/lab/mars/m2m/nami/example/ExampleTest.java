/*
 * Runs Example.main once and then requires Example.replied to report a count of zero.
 */
package lab.mars.m2m.nami.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ExampleTest {
    @Test
    void theAgentsExchangeTheirMessagesAndTheReply() throws Exception {
        Example.main(new String[0]);
        assertEquals(0, Example.replied.getCount());
    }
}

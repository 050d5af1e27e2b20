/*
 * Checks that string concatenation builds the greeting "Hello, Ana".
 */
package example;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GreetingTest {

    @Test
    public void greets() {
        assertEquals("Hello, Ana", "Hello, " + "Ana");
    }
}

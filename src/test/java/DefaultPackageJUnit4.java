import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A test in the default package, whose own lines count as covered main source. */
public class DefaultPackageJUnit4 {

    @Test
    public void inDefaultPackage() {
        assertEquals(2, 1 + 1);
    }
}

package jobs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 1 and 2: the launcher start reaches the start checks, which refuse the shipped customization. */
public class StartTest extends AppTestBase
{
    @Test
    public void shippedCustomizationIsRefusedAtStart()
    {
        launch(launcherIntent());
        waitFor(() -> alertMessage() != null);
        assertEquals("The customization could not be verified.", alertMessage());
        assertEquals(0, activity.getCurrentStateValue());
    }
}

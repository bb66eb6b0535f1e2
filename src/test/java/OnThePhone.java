import org.junit.After;
import org.junit.Before;

/** A test class whose tests each start the game on a phone that never ran it. */
public abstract class OnThePhone {
    protected Phone phone;

    @Before
    public void firstStart() throws Exception {
        // Each test starts on empty record stores, so every start asks the first-run questions.
        Phone.clearRecordStores();
    }

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }
}

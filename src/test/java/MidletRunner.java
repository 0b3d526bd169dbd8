/*
 * Runs JUnit test classes against one headless MicroEmulator, started once per JVM. start launches
 * MainMIDlet on first use and keeps its class loader; createTest loads the test class through that
 * loader, so static fields such as Game and Level are the running game's own. methodInvoker then
 * calls each test by name on that instance.
 */
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMIDlet in MicroEmulator, headless, in this JVM, and runs each test method on an
 * instance loaded by the MIDlet's own class loader, so the test sees the running game's classes.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

    /**
     * Set once by start and then shared by every test class in the JVM, so all of them drive the
     * same running game.
     */
    private static ClassLoader midletLoader;

    public MidletRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Synchronized so that two runners cannot start the emulator twice; it waits for the MIDlet at
     * most 200 times 50 ms, 10 seconds.
     */
    private static synchronized ClassLoader start() throws Exception {
        if (midletLoader == null) {
            Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "MainMIDlet"});
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        return midletLoader;
    }

    protected Object createTest() throws Exception {
        return start().loadClass(getTestClass().getName()).newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    // The method is looked up by name on the test's own class, because the
                    // runner's Method belongs to the class from the other loader and would not
                    // accept this instance.
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    // Unwraps reflection's wrapper so JUnit reports the assertion failure itself.
                    throw e.getCause();
                }
            }
        };
    }
}

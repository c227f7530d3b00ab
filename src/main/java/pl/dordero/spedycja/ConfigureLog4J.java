/*
 * Sets up log4j once per class loader, and constructing the class again does nothing.
 */
package pl.dordero.spedycja;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Sets log4j up once, so that the app's loggers print to the console.
 */
public class ConfigureLog4J {

    private static boolean configured = false;

    public ConfigureLog4J() {
        // Locking the class keeps two threads from both configuring, which would add a second
        // console appender and print every line twice.
        synchronized (ConfigureLog4J.class) {
            if (!configured) {
                BasicConfigurator.configure();
                Logger.getRootLogger().setLevel(Level.INFO);
                Logger.getLogger("pl.dordero.spedycja").setLevel(Level.DEBUG);
                configured = true;
            }
        }
    }
}

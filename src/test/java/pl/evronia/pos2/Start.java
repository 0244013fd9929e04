package pl.evronia.pos2;

import org.junit.Test;

/** The start: the stand-in runs, the host app starts and its launcher opens; prints what the launcher shows. */
public class Start extends AppRig {

    @Test
    public void start() {
        System.out.println("Merchant server stand-in: " + server.url() + " (merchant " + EMAIL + " / " + PASSWORD + ")");
        System.out.println("Launcher of " + launcher.getApplication().getClass().getSimpleName() + ":");
        for (String text : texts(launcher)) {
            System.out.println("  " + text.replace("\n", "\n  "));
        }
    }
}

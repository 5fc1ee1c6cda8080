// Console example: plays the Flutter UI and the system for MainActivity in its host (Robolectric).
// Reads a calls file (-Dcalls=FILE), one call a line: "<channel> <method> [payload]", and prints each
// answer. Lines beginning with "!" do the system's part: "!consent yes|no", "!pick FILE",
// "!services" (run the services that the app asked to start), "!wait MS". "#" starts a comment.
package host;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class Console {
    @Test
    public void run() throws Exception {
        Host.launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split(" ", 3);
            System.out.println("> " + line);
            if (line.startsWith("!")) {
                system(parts);
            } else {
                String answer = Host.call(parts[0], parts[1], parts.length > 2 ? parts[2] : null);
                System.out.println(answer == null ? "(no answer)" : answer);
            }
        }
    }

    private static void system(String[] parts) throws Exception {
        switch (parts[0]) {
            case "!consent": Host.consent(parts[1].equals("yes")); break;
            case "!pick": Host.pick(parts[1]); break;
            case "!services": Host.runServices(); break;
            case "!wait": Host.await(Long.parseLong(parts[1])); break;
            default: throw new IllegalArgumentException("unknown system line " + parts[0]);
        }
    }
}

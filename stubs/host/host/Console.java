// Console example: plays the Flutter UI and the system for MainActivity in its host (Robolectric).
// Reads a calls file (-Dcalls=FILE), one call a line: "<channel> <method> [payload]", and prints each
// answer. Lines beginning with "!" do the system's part: "!consent yes|no", "!pick FILE",
// "!services" (run the services that the app asked to start), "!wait MS",
// "!address NETID IP" (the public address that network shows to the internet). "#" starts a comment.
// Updates: "!release N NAME [tampered]" (publish release N on updates.example), "!updates" (wait for the
// app's update work), "!allowinstalls yes|no", "!installer success|failure|confirm" (the installer's result).
// VPN: the VPN network is netId 100 ("!address 100 IP" is its exit address); "!refuse LEASEID" (vpn.example
// refuses that lease), "!vpnstart" (the system starts the VPN service without a profile, as always-on does),
// "!revoke" (another VPN app took the VPN consent).
// "!cancel": the user closes the picker. Apps: "!app PACKAGE UID LABEL" installs an app on the device.
// A call that opened a system screen prints its answer after the "!" line that answers the screen.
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
        AddressEcho.start();
        Relays.start();
        UpdateServer.start(Files.createTempDirectory("updates"));
        ControlServer.start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split(" ", 3);
            System.out.println("> " + line);
            if (line.startsWith("!")) {
                system(parts);
                Host.Answer waited = Host.waiting;
                if (waited != null && waited.text != null) { System.out.println(waited.text); Host.waiting = null; }
            } else {
                String answer = Host.call(parts[0], parts[1], parts.length > 2 ? parts[2] : null);
                System.out.println(answer != null ? answer : Host.waiting != null ? "(waits for the user)" : "(no answer)");
            }
        }
    }

    private static void system(String[] parts) throws Exception {
        switch (parts[0]) {
            case "!consent": Host.consent(parts[1].equals("yes")); break;
            case "!pick": Host.pick(parts[1]); break;
            case "!cancel": Host.answerActivity(android.app.Activity.RESULT_CANCELED, null); break;
            case "!services": Host.runServices(); break;
            case "!wait": Host.await(Long.parseLong(parts[1])); break;
            case "!app": Host.installApp(parts[1], Integer.parseInt(parts[2].split(" ")[0]), parts[2].split(" ", 2)[1]); break;
            case "!address": AddressEcho.publicAddress.put(Integer.parseInt(parts[1]), parts[2]); break;
            case "!release": UpdateServer.release(Long.parseLong(parts[1]), parts[2].split(" ")[0], parts[2].endsWith(" tampered")); break;
            case "!updates": Host.awaitUpdates(); break;
            case "!allowinstalls": Installer.allow(parts[1].equals("yes")); break;
            case "!installer": Installer.result(parts[1]); break;
            case "!refuse": ControlServer.refused.add(parts[1]); break;
            case "!vpnstart": Host.startVpnBySystem(); break;
            // This only makes VpnService.prepare return an intent from now on, so the app sees its
            // consent as gone on its next check; no onRevoke reaches a VPN service that is already
            // running, whereas on a device the system calls onRevoke when another VPN app takes
            // the consent.
            case "!revoke": org.robolectric.shadows.ShadowVpnService.setPrepareResult(new android.content.Intent()); break;
            default: throw new IllegalArgumentException("unknown system line " + parts[0]);
        }
    }
}

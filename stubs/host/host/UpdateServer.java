// Stand-in for https://updates.example: serves the files of a folder by their path (the manifest
// acme/vpn-hub/android.json, the releases acme/vpn-hub/releases/android-N.apk) with their exact length,
// 404 for anything missing. release() publishes a release into the folder as the app's publisher would,
// signed with the host's certificate, which start() also gives the installed app as its signer.
package host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;

public final class UpdateServer {
    public static volatile Path folder;

    public static void start(Path served) throws Exception {
        folder = served.toAbsolutePath().normalize();
        HostPackageParser.signInstalled();
        HttpsHost.start();
        HttpsHost.handlers.put("updates.example", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            // A path that climbs out, such as /../x, normalizes to a file outside the folder and
            // gets 404.
            boolean found = file.startsWith(folder) && Files.isRegularFile(file);
            HttpsHost.reply(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
        });
    }

    /** Publishes the archive of a release (HostPackageParser's form) and the manifest that names it. */
    public static void release(long versionCode, String versionName, byte[] archive) throws Exception {
        String url = "/acme/vpn-hub/releases/android-" + versionCode + ".apk";
        Files.createDirectories(folder.resolve(url.substring(1)).getParent());
        Files.write(folder.resolve(url.substring(1)), archive);
        Files.writeString(folder.resolve("acme/vpn-hub/android.json"), new JSONObject().put("versionCode", versionCode)
                .put("versionName", versionName).put("notes", "VPN Hub " + versionName).put("size", archive.length)
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(archive)))
                .put("url", url).toString());
    }

    /** Release N of this app, signed with the host's certificate; tampered serves it with one byte changed. */
    public static void release(long versionCode, String versionName, boolean tampered) throws Exception {
        byte[] archive = HostPackageParser.archive("co.melbenor.vpnhub", versionCode, versionName, HostPackageParser.certificate());
        release(versionCode, versionName, archive);
        // The manifest keeps the size and SHA-256 of the unchanged archive, so the served file
        // still matches that size but no longer matches that digest.
        if (tampered) archive[archive.length - 1] ^= 1;
        Files.write(folder.resolve("acme/vpn-hub/releases/android-" + versionCode + ".apk"), archive);
    }
}

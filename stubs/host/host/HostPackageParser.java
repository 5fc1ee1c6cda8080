// Stand-in for the device's APK parser (PackageManager.getPackageArchiveInfo): Robolectric returns null
// when signers are asked for. This one reads the archive file itself, in a plain form of an APK: a zip
// whose AndroidManifest.xml is text (manifest package, android:versionCode, android:versionName,
// uses-sdk android:minSdkVersion) and whose META-INF/*.RSA|DSA|EC entries hold the signers' certificates
// (read, not verified). Anything else parses as null, as a broken archive does. archive() writes one;
// signInstalled() gives the installed app the host's certificate as its signer.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.w3c.dom.Element;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageParser extends ShadowApplicationPackageManager {
    @Implementation
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try (ZipFile zip = new ZipFile(path)) {
            Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(zip.getInputStream(zip.getEntry("AndroidManifest.xml"))).getDocumentElement();
            PackageInfo info = new PackageInfo();
            info.packageName = manifest.getAttribute("package");
            info.setLongVersionCode(Long.parseLong(manifest.getAttribute("android:versionCode")));
            info.versionName = manifest.getAttribute("android:versionName");
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            Element sdk = (Element) manifest.getElementsByTagName("uses-sdk").item(0);
            info.applicationInfo.minSdkVersion = sdk == null ? 1 : Integer.parseInt(sdk.getAttribute("android:minSdkVersion"));
            List<Signature> signers = new ArrayList<>();
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (!entry.getName().matches("META-INF/[^/]+\\.(RSA|DSA|EC)")) continue;
                for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(zip.getInputStream(entry))) {
                    signers.add(new Signature(c.getEncoded()));
                }
            }
            // Flags other than GET_SIGNING_CERTIFICATES are ignored, so GET_SIGNATURES leaves the
            // older signatures field empty and no activities, services or permissions are filled
            // in, whereas the device parser fills each of these when its flag asks for it.
            if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0 && !signers.isEmpty()) info.signingInfo = signing(signers.toArray(new Signature[0]));
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    private static SigningInfo signing(Signature[] signers) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signers);
        return info;
    }

    /** The host's certificate (made by keytool at build time), standing for the app's release key. */
    public static byte[] certificate() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("host.keystore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        return keys.getCertificate(keys.aliases().nextElement()).getEncoded();
    }

    /** The installed app is signed with the host's certificate. */
    public static void signInstalled() throws Exception {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(name).signingInfo =
                signing(new Signature[] {new Signature(certificate())});
    }

    /** An archive of this form; signer null leaves it unsigned. */
    public static byte[] archive(String packageName, long versionCode, String versionName, byte[] signer) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                    + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName
                    + "\"><uses-sdk android:minSdkVersion=\"29\"/></manifest>").getBytes(StandardCharsets.UTF_8));
            if (signer != null) {
                zip.putNextEntry(new ZipEntry("META-INF/CERT.RSA"));
                zip.write(signer);
            }
        }
        return bytes.toByteArray();
    }
}

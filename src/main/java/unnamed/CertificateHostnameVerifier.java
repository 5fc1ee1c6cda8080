/*
 * Checks whether the peer certificate of a TLS session covers the requested host name. verify
 * accepts only ASCII hosts and tests the first certificate of the chain. An address-form host is
 * compared with iPAddress subject alternative names (type 7) and any other host with dNSName
 * entries (type 2), where a leading "*." may stand for exactly one label. Names are lower-cased
 * with Locale.US only when ASCII, and end with a dot before comparing.
 */
package unnamed;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class CertificateHostnameVerifier implements HostnameVerifier {
   public static final CertificateHostnameVerifier INSTANCE = new CertificateHostnameVerifier();

   /**
    * Collects the string values of alternative-name entries whose first element equals the given
    * type. Entries shorter than two elements or with a null value are skipped, and a missing or
    * unparseable extension yields an empty list.
    */
   public static List getSubjectAltNames(X509Certificate certificate, int type) {
      try {
         Collection altNames = certificate.getSubjectAlternativeNames();
         if (altNames != null) {
            ArrayList result = new ArrayList();
            Iterator iterator = altNames.iterator();

            while (iterator.hasNext()) {
               List entry = (List) iterator.next();
               if (entry != null && entry.size() >= 2 && VpnHelpers.objectsEqual(entry.get(0), type)) {
                  Object value = entry.get(1);
                  if (value != null) {
                     result.add((String) value);
                  }
               }
            }

            return result;
         }
      } catch (CertificateParsingException e) {
         // Unparseable names count as none
      }

      return EmptyList.INSTANCE;
   }

   /**
    * Computes the UTF-8 byte count of the text and compares it with the char count; the two match
    * only when every char is below 128. For example, "é" has length 1 but counts 2 bytes, so it is
    * rejected. A valid surrogate pair counts 4 bytes over 2 chars, and a lone surrogate counts 1.
    */
   public static boolean isAscii(String text) {
      int length = text.length();
      int endIndex = text.length();
      if (endIndex < 0) {
         Checks.fail(ProgressFormatter.surround(endIndex, "endIndex < beginIndex: ", " < 0"));
         return false;
      }

      if (endIndex > text.length()) {
         Checks.failIndex("endIndex > string.length: ", endIndex, " > ", text.length());
         return false;
      }

      // The UTF-8 size equals the length only for ASCII text
      long byteCount = 0L;
      int index = 0;
      while (index < endIndex) {
         char current = text.charAt(index);
         if (current < 128) {
            ++byteCount;
         } else if (current < 2048) {
            byteCount += 2L;
         } else if (current >= '\ud800' && current <= '\udfff') {
            int next = index + 1;
            char low;
            if (next < endIndex) {
               low = text.charAt(next);
            } else {
               low = 0;
            }

            if (current <= '\udbff' && low >= '\udc00' && low <= '\udfff') {
               byteCount += 4L;
               index += 2;
               continue;
            }

            ++byteCount;
            index = next;
            continue;
         } else {
            byteCount += 3L;
         }

         ++index;
      }

      return length == (int) byteCount;
   }

   public static boolean matchesCertificate(String host, X509Certificate certificate) {
      host.getClass();
      if (HostnameUtils.ADDRESS_PATTERN.matches(host)) {
         String address = HostnameUtils.normalize(host);
         if (address == null) {
            return false;
         }

         // Address hosts are matched only after both sides go through HostnameUtils.normalize; a
         // host that normalizes to null never matches.
         List names = getSubjectAltNames(certificate, 7);
         if (names.isEmpty()) {
            return false;
         }

         Iterator iterator = names.iterator();

         // Loops until a normalized entry equals the address, then falls through to return true;
         // running out of entries returns false.
         do {
            if (!iterator.hasNext()) {
               return false;
            }
         } while (!address.equals(HostnameUtils.normalize((String) iterator.next())));
      } else {
         if (isAscii(host)) {
            Locale locale = Locale.US;
            locale.getClass();
            host = host.toLowerCase(locale);
            host.getClass();
         }

         List names = getSubjectAltNames(certificate, 2);
         if (names.isEmpty()) {
            return false;
         }

         Iterator iterator = names.iterator();
         boolean matches;

         do {
            if (!iterator.hasNext()) {
               return false;
            }

            String pattern = (String) iterator.next();
            matches = false;
            // An empty name, a leading dot or a trailing "..", on either the host or the pattern,
            // rules the pair out.
            if (host.length() != 0 && !StringPredicates.startsWith(host, ".", false) && !host.endsWith("..")
                  && pattern != null && pattern.length() != 0 && !StringPredicates.startsWith(pattern, ".", false)
                  && !pattern.endsWith("..")) {
               String absoluteHost;
               // Appending the root dot lets "example.com" and "example.com." compare equal.
               if (!host.endsWith(".")) {
                  absoluteHost = host.concat(".");
               } else {
                  absoluteHost = host;
               }

               if (!pattern.endsWith(".")) {
                  pattern = pattern.concat(".");
               }

               if (isAscii(pattern)) {
                  Locale locale = Locale.US;
                  locale.getClass();
                  pattern = pattern.toLowerCase(locale);
                  pattern.getClass();
               }

               // Without a '*' the names must match exactly. A wildcard is accepted only as a
               // leading "*." with no further '*', not on its own, and no longer than the host.
               if (!StringSearch.contains(pattern, "*")) {
                  matches = absoluteHost.equals(pattern);
               } else if (StringPredicates.startsWith(pattern, "*.", false)
                     && StringSearch.indexOf(pattern, '*', 1, 4) == -1
                     && absoluteHost.length() >= pattern.length() && !"*.".equals(pattern)) {
                  String suffix = pattern.substring(1);
                  if (absoluteHost.endsWith(suffix)) {
                     // For pattern "*.example.com." and host "a.example.com.", the suffix starts
                     // at 1 and no dot precedes it, so they match. Host "b.a.example.com." has a
                     // dot at index 1, before its suffix start of 3, and is rejected.
                     int suffixStart = absoluteHost.length() - suffix.length();
                     // The wildcard may only cover the left-most label
                     matches = suffixStart <= 0
                           || StringSearch.lastIndexOf(absoluteHost, '.', suffixStart - 1, 4) == -1;
                  }
               }
            }
         } while (!matches);
      }

      return true;
   }

   @Override
   public final boolean verify(String host, SSLSession session) {
      host.getClass();
      session.getClass();
      // Non-ASCII hosts are rejected outright, and a session whose peer certificates cannot be
      // read fails verification.
      if (isAscii(host)) {
         Certificate[] certificates;
         try {
            certificates = session.getPeerCertificates();
         } catch (SSLException e) {
            return false;
         }

         // Only the first certificate is checked, and it must be an X509Certificate for the cast
         // to succeed.
         Certificate certificate = certificates[0];
         certificate.getClass();
         return matchesCertificate(host, (X509Certificate) certificate);
      } else {
         return false;
      }
   }
}

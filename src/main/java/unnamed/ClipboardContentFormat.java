package unnamed;

/** Clipboard content formats, looked up by their MIME type. */
public enum ClipboardContentFormat {
  PLAIN_TEXT;

  public static ClipboardContentFormat fromMimeType(String rawFormat) {
    for (ClipboardContentFormat format : ClipboardContentFormat.values()) {
      if ("text/plain".equals(rawFormat)) return format;
    }
    // Unknown MIME types go to Checks.fail, and the null return is only reached if that call
    // returns.
    Checks.fail("No such ClipboardContentFormat: ", rawFormat);
    return null;
  }
}

package valvirel.host.launcher;

// Provides various predefined self tests.
final class BuiltInSelfTests {
  // Enables all available self tests.
  static void enableAllSelfTests() {
    // Each call only fills in a property that is still unset, so values given on the command line
    // win over these defaults.
    setPropertyIfNull("com.obnonex.debug.log", "com.obnonex.RunSelfTests.log");
    setPropertyIfNull("com.obnonex.debug.enable_asserts", "true");
    setPropertyIfNull("com.obnonex.RunSelfTests", "true");
    setPropertyIfNull("com.obnonex.VerifyMethodInsn", "true");
    setPropertyIfNull("com.obnonex.VerifyCallerClass", "true");
  }

  // Sets system property of a given key with a corresponding value if the property of a given key has not been set already.
  private static void setPropertyIfNull(String key, String value) {
    if (System.getProperty(key) == null) {
      System.setProperty(key, value);
    }
  }
}

package com.parse;

/**
 * Lives in com.parse to reach the SDK's package-private current-installation controller.
 */
public class ParseInstallationUtility {

    /**
     * Drops the cached current installation from memory only. The next
     * ParseInstallation.getCurrentInstallation() reads it again from disk.
     */
    public static void clear() {
        ParseInstallation.getCurrentInstallationController().clearFromMemory();
    }
}

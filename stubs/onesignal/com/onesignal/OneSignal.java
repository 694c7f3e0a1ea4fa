// Stand-in for the OneSignal SDK, which no registry serves: it hands out this install's player id.
package com.onesignal;

import java.util.UUID;

public class OneSignal {

    public interface IdsAvailableHandler {
        void idsAvailable(String playerId, String registrationId);
    }

    private static final String playerId = UUID.randomUUID().toString();

    public static void idsAvailable(IdsAvailableHandler handler) {
        handler.idsAvailable(playerId, null);
    }
}

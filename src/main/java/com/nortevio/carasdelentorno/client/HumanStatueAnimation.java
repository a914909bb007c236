/*
 * Enumerates the animation states a human statue can be in.
 */
package com.nortevio.carasdelentorno.client;

public enum HumanStatueAnimation {
    CAMOUFLAGE,
    IDLE,
    PLAY_DEAD,
    RUN
}

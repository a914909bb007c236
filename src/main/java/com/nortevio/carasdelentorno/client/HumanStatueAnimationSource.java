/*
 * Exposes a statue's current animation, its start tick and camouflage colour.
 */
package com.nortevio.carasdelentorno.client;

public interface HumanStatueAnimationSource {
    HumanStatueAnimation getStatueAnimation();

    long getStatueAnimationStartTick();

    int getCamouflageColor();
}

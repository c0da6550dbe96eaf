package net.belvano.subhashbhardwaj.myad;

/**
 * Holds up to 20 text slots for the given MyAd.
 */
class AdBuffer {
    String [] texts;
    int slot;
    final MyAd owner;

    AdBuffer(final MyAd owner) {
        this.owner = owner;
        texts = new String[20];
    }

}

package net.belvano.subhashbhardwaj.myad;

/**
 * One Ad_Info row for the given MyAd: its adinfo_srno, and its columns by index in texts.
 */
class AdBuffer {
    String [] texts;
    int adInfoSrno;
    final MyAd owner;

    AdBuffer(final MyAd owner) {
        this.owner = owner;
        texts = new String[20];
    }

}

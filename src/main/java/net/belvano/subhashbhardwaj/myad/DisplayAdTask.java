/*
 * TimerTask that calls displayAd on its MyAd, on the timer's thread, each time it fires.
 */
package net.belvano.subhashbhardwaj.myad;

import java.util.TimerTask;

class DisplayAdTask extends TimerTask {

    final MyAd ad;

    DisplayAdTask(final MyAd ad) {
        this.ad = ad;
    }

    @Override
    public void run() {
        ad.displayAd();
    }

}

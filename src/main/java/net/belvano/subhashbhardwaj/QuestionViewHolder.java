/*
 * Caches the left and right bubble views of one question_row so QuestionAdapter can refill
 * recycled rows without repeating findViewById lookups.
 */
package net.belvano.subhashbhardwaj;

import android.widget.LinearLayout;
import android.widget.TextView;

class QuestionViewHolder {
    LinearLayout leftLayout;
    LinearLayout rightLayout;
    TextView leftName;
    TextView rightName;
    TextView leftTime;
    TextView rightTime;
    LinearLayout leftContentLayout;
    TextView leftMessage;
    LinearLayout rightContentLayout;
    TextView rightMessage;
}

/*
 * Feeds a list view from the shared static list UserQuestion.questions, drawing each QuestionRow
 * as a chat-style bubble on the left or the right. getView inflates question_row only for a fresh
 * view and caches its child views in a QuestionViewHolder stored as the view's tag. It then picks
 * a side by comparing UserQuestion.currentId with the row's values[1] and values[0]. Times are
 * shown relative to the moment the adapter was built, and a long press on a message copies its raw
 * text to the clipboard.
 */
package net.belvano.subhashbhardwaj;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import net.belvano.subhashbhardwaj.util.Util;

class QuestionAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    Context context;
    /**
     * Captured once in the constructor, so every row's age is measured against the same instant
     * and does not advance until a new adapter is made.
     */
    private Date now;


    public QuestionAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        now = new Date();
    }

    /**
     * Reads the static list on each call, so changes to UserQuestion.questions appear once the
     * list view asks again, e.g. after notifyDataSetChanged.
     */
    public int getCount() {
        return UserQuestion.questions.size();
    }

    public Object getItem(int position) {
        return UserQuestion.questions.get(position);
    }

    /**
     * The position doubles as the id, so an id follows the slot, not the question, when rows are
     * inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        QuestionViewHolder holder;
        // Only a fresh row pays for inflation and the ten findViewById lookups; a recycled row
        // gets its cached holder back from the tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.question_row, null);
            holder = new QuestionViewHolder();
            holder.leftLayout = (LinearLayout) convertView.findViewById(R.id.question_left_layout);
            holder.leftName = (TextView) convertView.findViewById(R.id.question_left_name);
            holder.leftTime = (TextView) convertView.findViewById(R.id.question_left_time);
            holder.leftContentLayout = (LinearLayout) convertView.findViewById(R.id.question_left_content_layout);
            holder.leftMessage = (TextView) convertView.findViewById(R.id.question_left_message);
            holder.rightLayout = (LinearLayout) convertView.findViewById(R.id.question_right_layout);
            holder.rightName = (TextView) convertView.findViewById(R.id.question_right_name);
            holder.rightTime = (TextView) convertView.findViewById(R.id.question_right_time);
            holder.rightContentLayout = (LinearLayout) convertView.findViewById(R.id.question_right_content_layout);
            holder.rightMessage = (TextView) convertView.findViewById(R.id.question_right_message);
            convertView.setTag(holder);
        } else {
            holder = (QuestionViewHolder) convertView.getTag();
        }

        // values: [0] and [1] ids of the two sides, [2] time, [4] message, [5] shown name
        String time = Util.diffOfNow(UserQuestion.questions.get(position).values[2], now);

        // A row whose values[1] equals the current id goes to the left; otherwise values[0]
        // matching sends it to the right. When both match, the left branch wins because it is
        // tested first.
        if(UserQuestion.currentId.equals(UserQuestion.questions.get(position).values[1])) {
            holder.rightLayout.setVisibility(View.GONE);
            holder.rightContentLayout.setVisibility(View.GONE);
            holder.leftName.setText(UserQuestion.questions.get(position).values[5]);
            holder.leftTime.setText(time);
            // Newlines become <br> before Html.fromHtml, which would otherwise fold them into
            // spaces; a null message shows as empty text.
            String msg = UserQuestion.questions.get(position).values[4] != null ? UserQuestion.questions.get(position).values[4].replace("\n", "<br>") : "";
            holder.leftMessage.setText(Html.fromHtml(msg));
            holder.leftLayout.setVisibility(View.VISIBLE);
            holder.leftContentLayout.setVisibility(View.VISIBLE);
            // The tag keeps the unconverted text, so the clipboard gets the original newlines
            // rather than HTML breaks.
            holder.leftMessage.setTag(UserQuestion.questions.get(position).values[4] != null ? UserQuestion.questions.get(position).values[4] : "");
            holder.leftMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String str = v.getTag().toString();
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("question", str);
                    clipboard.setPrimaryClip(clip);
                    Util.showToast(context, "Copied");
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });
        } else if (UserQuestion.currentId.equals(UserQuestion.questions.get(position).values[0])) {
            holder.leftLayout.setVisibility(View.GONE);
            holder.leftContentLayout.setVisibility(View.GONE);
            holder.rightName.setText(UserQuestion.questions.get(position).values[5]);
            holder.rightTime.setText(time);
            String msg = UserQuestion.questions.get(position).values[4] != null ? UserQuestion.questions.get(position).values[4].replace("\n", "<br>") : "";
            holder.rightMessage.setText(Html.fromHtml(msg));
            holder.rightLayout.setVisibility(View.VISIBLE);
            holder.rightContentLayout.setVisibility(View.VISIBLE);
            holder.rightMessage.setTag(UserQuestion.questions.get(position).values[4] != null ? UserQuestion.questions.get(position).values[4] : "");
            holder.rightMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String str = v.getTag().toString();
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("question", str);
                    clipboard.setPrimaryClip(clip);
                    Util.showToast(context, "Copied");
                    return false;
                }
            });

        }
        return convertView;
    }
}

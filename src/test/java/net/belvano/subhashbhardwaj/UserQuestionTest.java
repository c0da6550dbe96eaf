/*
 * Checks the chat screen UserQuestion against the Parse server. open() saves the current
 * ParseInstallation and starts the screen with the device name "Kim". row() finds a message in the
 * static UserQuestion.questions list, whose values[4] holds the text, and asks the list adapter
 * for that row's view. The user's own messages use the right layout and replies from "AppAdmin"
 * the left one; a long press copies a reply, and a blank message adds no Question row.
 */
package net.belvano.subhashbhardwaj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseInstallation;

import net.belvano.subhashbhardwaj.util.ParseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The conversation with the admin, on the Parse server. */
@RunWith(RobolectricTestRunner.class)
public class UserQuestionTest {

    private UserQuestion open() throws ParseException {
        // Saving first puts the installation on the server with an objectId before the screen
        // loads.
        ParseInstallation.getCurrentInstallation().save();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserQuestion.class).putExtra("device_name", "Kim");
        return Robolectric.buildActivity(UserQuestion.class, intent).setup().get();
    }

    private View row(UserQuestion screen, String message) {
        // Returns null until the loaded list holds the message, which is what until polls for.
        // Messages carry a nanoTime suffix, so rows left by earlier runs never match.
        for (int i = 0; i < UserQuestion.questions.size(); i++) {
            if (message.equals(UserQuestion.questions.get(i).values[4])) {
                ListView list = screen.findViewById(R.id.question_list);
                // A null convertView makes the adapter build a fresh row for position i.
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int sentCount(String id) {
        // count=1 with limit=0 asks the REST API only for the number of matching rows. The where
        // clause, for example {"sendUserId":"abc"}, is URL-encoded.
        return Robo.parse("GET", "classes/Question?count=1&limit=0&where=" + java.net.URLEncoder.encode(
                "{\"sendUserId\":\"" + id + "\"}", java.nio.charset.StandardCharsets.UTF_8), null).optInt("count");
    }

    @Test
    public void aSentMessageShowsOnTheRight() throws Exception {
        UserQuestion screen = open();
        String message = "Question " + System.nanoTime();
        ((EditText) screen.findViewById(R.id.question_edit)).setText(message);
        screen.findViewById(R.id.question_send).performClick();

        assertTrue(Robo.until(() -> row(screen, message) != null));
        View row = row(screen, message);
        assertEquals(View.VISIBLE, row.findViewById(R.id.question_right_layout).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.question_left_layout).getVisibility());
        assertEquals("Kim", text(row, R.id.question_right_name));
        // The send time is now, so the relative label reads "0 minutes ago".
        assertEquals("0 minutes ago", text(row, R.id.question_right_time));
        assertEquals(message, text(row, R.id.question_right_message));
        // The edit box is cleared once the message is sent.
        assertEquals("", ((EditText) screen.findViewById(R.id.question_edit)).getText().toString());
    }

    @Test
    public void aReplyShowsOnTheLeftAndALongPressCopiesIt() throws Exception {
        ParseInstallation.getCurrentInstallation().save();
        String id = ParseInstallation.getCurrentInstallation().getObjectId();
        String reply = "Reply " + System.nanoTime();
        // The reply is created as the admin would create it, addressed by receiveUserId to this
        // installation, before the screen opens so that its first load includes it.
        Robo.parse("POST", "classes/Question", "{\"packageName\":\"net.belvano.subhashbhardwaj\",\"sendUserId\":\"AppAdmin\","
                + "\"sendUserNick\":\"Admin\",\"message\":\"" + reply + "\",\"sendDate\":\"" + ParseUtil.getToday()
                + "\",\"receiveUserId\":\"" + id + "\"}");
        UserQuestion screen = open();

        assertTrue(Robo.until(() -> row(screen, reply) != null));
        View row = row(screen, reply);
        assertEquals(View.VISIBLE, row.findViewById(R.id.question_left_layout).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.question_right_layout).getVisibility());
        assertEquals("Admin", text(row, R.id.question_left_name));
        // Long-pressing the reply copies its text to the clipboard.
        row.findViewById(R.id.question_left_message).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(reply, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        UserQuestion screen = open();
        int before = sentCount(UserQuestion.currentId);
        ((EditText) screen.findViewById(R.id.question_edit)).setText("  ");
        screen.findViewById(R.id.question_send).performClick();
        // settle leaves time for a send that must not happen, so the count is compared only
        // afterwards.
        Robo.settle();
        assertEquals(before, sentCount(UserQuestion.currentId));
    }
}

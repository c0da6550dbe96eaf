/*
 * Drives IbWebViewer under Robolectric to check its layout for each menu type and arc position,
 * its bar, arc, popup and options menus, the option dialog and the back key. The preferences
 * menu_type and menu_arc_position are written before the activity is built, so onCreate lays the
 * screen out from them; start() without arguments leaves the defaults. Helpers click a control and
 * then advance the main looper, since menus and dialogs appear through posted work, and Robo reads
 * the dialog that is showing.
 */
package net.belvano.subhashbhardwaj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.belvano.subhashbhardwaj.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main screen's menus, option dialog and back key, as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * HOME is the URL the main screen loads at start and after the home entry; GUIDE is what the
     * Guide entry loads.
     */
    private static final String HOME = "https://www.example.com/";
    private static final String GUIDE = "file:///android_asset/guide.html";
    /**
     * These are the entries that the arc and all menus list, in order, with the all entry itself
     * absent; comparisons use list equality, so order matters.
     */
    private static final List<String> EVERY_BUT_ALL =
            Arrays.asList("Home", "Guide", "Options", "Exit", "About", "Ask the admin");

    /**
     * The preferences are written before buildActivity so the new activity reads them in onCreate;
     * they stay set for later starts in the same test.
     */
    private IbWebViewer start(String type, String arc) {
        Util.SetSharedPreferences(RuntimeEnvironment.getApplication(), "menu_type", type);
        Util.SetSharedPreferences(RuntimeEnvironment.getApplication(), "menu_arc_position", arc);
        return Robolectric.buildActivity(IbWebViewer.class).setup().get();
    }

    /**
     * Builds with whatever the preferences hold; in a fresh test these defaults must put the entry
     * buttons in rootLayout for barButtonsRunTheirEntries.
     */
    private static IbWebViewer start() {
        return Robolectric.buildActivity(IbWebViewer.class).setup().get();
    }

    /**
     * Returns the RelativeLayout rule array, indexed by verbs such as ALIGN_PARENT_TOP; an anchor
     * rule holds the anchor's id, and a boolean rule holds RelativeLayout.TRUE.
     */
    private static int[] rules(View v) {
        return ((RelativeLayout.LayoutParams) v.getLayoutParams()).getRules();
    }

    private static String url(IbWebViewer main) {
        return shadowOf(main.webView).getLastLoadedUrl();
    }

    /**
     * Idles the main looper 150 ms after the click, so work the click posts with a short delay
     * runs before the caller asserts.
     */
    private static void tap(IbWebViewer main, String label) {
        Robo.find(main.rootLayout, Button.class, label).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    /** The items of the showing context menu. */
    private static List<String> contextMenu() {
        // Reads the showing dialog's list through its adapter, taking each item as its toString.
        ListView list = Robo.dialog().getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i).toString());
        return items;
    }

    private static void pick(String item) {
        ListView list = Robo.dialog().getListView();
        // The position is the label's index in the showing list. performItemClick fires the
        // dialog's item listener as a tap would, and idle() then runs what it posts.
        int i = contextMenu().indexOf(item);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True only when the showing dialog's message is the finish_message text used by the exit
     * question.
     */
    private static boolean asksToExit(IbWebViewer main) {
        return main.getString(R.string.finish_message).equals(Robo.message());
    }

    /**
     * For each type and arc pair, checks the RelativeLayout rules of the views with ids 100001 and
     * 100002, the web view and menuContainer.
     */
    @Test
    public void eachMenuTypeLaysOutBarWebViewAdsAndArcButton() {
        IbWebViewer main = start("line_top", "arc_left_top");
        View bar = main.findViewById(100001), ads = main.findViewById(100002);
        // The web view is taken as the child right after the ads view in rootLayout, so this
        // relies on the order in which the views are added.
        View web = main.rootLayout.getChildAt(main.rootLayout.indexOfChild(ads) + 1);
        assertEquals(RelativeLayout.TRUE, rules(bar)[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(RelativeLayout.TRUE, rules(ads)[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(100001, rules(web)[RelativeLayout.BELOW]);
        assertEquals(100002, rules(web)[RelativeLayout.ABOVE]);
        assertEquals(100001, rules(main.menuContainer)[RelativeLayout.BELOW]);
        assertEquals(RelativeLayout.TRUE, rules(main.menuContainer)[RelativeLayout.ALIGN_PARENT_LEFT]);
        // seven entries scroll
        assertTrue(((LinearLayout) bar).getChildAt(0) instanceof HorizontalScrollView);

        // line_bottom mirrors line_top: the two ids swap edges, the web view sits between them and
        // menuContainer moves to the right.
        main = start("line_bottom", "arc_right_bottom");
        ads = main.findViewById(100002);
        web = main.rootLayout.getChildAt(main.rootLayout.indexOfChild(ads) + 1);
        assertEquals(RelativeLayout.TRUE, rules(main.findViewById(100001))[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules(ads)[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(100001, rules(web)[RelativeLayout.ABOVE]);
        assertEquals(100002, rules(web)[RelativeLayout.BELOW]);
        assertEquals(RelativeLayout.TRUE, rules(main.menuContainer)[RelativeLayout.ALIGN_PARENT_RIGHT]);

        main = start("popup", "arc_right_top");
        // popup keeps view 100001 but hides it, and builds scrollView.
        assertEquals(View.GONE, main.findViewById(100001).getVisibility());
        assertEquals(RelativeLayout.TRUE, rules(main.findViewById(100002))[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules(main.menuContainer)[RelativeLayout.ALIGN_PARENT_TOP]);
        assertNotNull(main.scrollView);

        main = start("none", "arc_left_bottom");
        // none adds no 100001 view at all. With the arc at the bottom, the 100002 view goes to the
        // top; none with no arc puts it at the bottom and hides menuContainer.
        assertNull(main.findViewById(100001));
        assertEquals(RelativeLayout.TRUE, rules(main.findViewById(100002))[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(RelativeLayout.TRUE, rules(main.menuContainer)[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(View.VISIBLE, main.menuContainer.getVisibility());

        main = start("none", "none");
        assertEquals(RelativeLayout.TRUE, rules(main.findViewById(100002))[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(View.GONE, main.menuContainer.getVisibility());
    }

    @Test
    public void barButtonsRunTheirEntries() {
        IbWebViewer main = start();
        // The start URL is HOME. The Guide label is a literal; the other labels come from string
        // resources.
        assertEquals(HOME, url(main));
        tap(main, "Guide");
        assertEquals(GUIDE, url(main));
        tap(main, main.getString(R.string.menu_home));
        assertEquals(HOME, url(main));
        tap(main, main.getString(R.string.menu_notice));
        assertEquals("file:///android_asset/intro.html", url(main));
        tap(main, main.getString(R.string.menu_option));
        assertNotNull(Robo.dialog().findViewById(R.id.dlg_select_top_menu_type_spinner));
        Robo.dialog().dismiss();
        tap(main, main.getString(R.string.menu_all));
        // menu_all opens the context menu with every entry but itself.
        assertEquals(EVERY_BUT_ALL, contextMenu());
        Robo.dialog().dismiss();
        tap(main, main.getString(R.string.menu_exit));
        assertTrue(asksToExit(main));
        // The negative button of the exit question only closes it, leaving the activity running.
        Robo.click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
    }

    @Test
    public void arcButtonOpensEveryEntryButAllAndAPickRunsIt() {
        IbWebViewer main = start("line_bottom", "arc_left_top");
        // The arc button is menuContainer's first child. Its menu appears through posted work,
        // hence the 150 ms idle before reading it.
        main.menuContainer.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(EVERY_BUT_ALL, contextMenu());
        // Picking an entry from that menu loads the same URL as the bar button.
        pick("Guide");
        assertEquals(GUIDE, url(main));

        main.menuContainer.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        pick(main.getString(R.string.menu_home));
        assertEquals(HOME, url(main));
    }

    @Test
    public void popupModeOpensButtonsThatRunTheirEntryAndClose() {
        IbWebViewer main = start("popup", "arc_right_bottom");
        main.menuContainer.getChildAt(0).performClick();
        // In popup mode the first child shows popupWindow; a button inside it loads its entry and
        // dismisses the window.
        assertTrue(main.popupWindow.isShowing());
        Robo.find(main.popupWindow.getContentView(), Button.class, "Guide").performClick();
        assertEquals(GUIDE, url(main));
        assertFalse(main.popupWindow.isShowing());

        main.menuContainer.getChildAt(0).performClick();
        // With the popup open and history to go back to, one back key both closes the popup and
        // calls goBack once.
        shadowOf(main.webView).setCanGoBack(true);
        back(main);
        assertFalse(main.popupWindow.isShowing());
        assertEquals(1, shadowOf(main.webView).getGoBackInvocations());
    }

    @Test
    public void optionsMenuRunsEachItem() {
        IbWebViewer main = start();
        tap(main, "Guide");
        shadowOf(main).clickMenuItem(R.id.action_home);
        assertEquals(HOME, url(main));
        // Two history entries let action_back reach goBack instead of the exit question.
        shadowOf(main.webView).pushEntryToHistory(HOME);
        shadowOf(main.webView).pushEntryToHistory(GUIDE);
        shadowOf(main).clickMenuItem(R.id.action_back);
        assertEquals(1, shadowOf(main.webView).getGoBackInvocations());
        shadowOf(main).clickMenuItem(R.id.action_forward);
        assertEquals(1, shadowOf(main.webView).getGoForwardInvocations());
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertEquals(1, shadowOf(main.webView).getReloadInvocations());
        shadowOf(main).clickMenuItem(R.id.action_overlay);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(EVERY_BUT_ALL, contextMenu());
        Robo.dialog().dismiss();

        // With no history, action_back asks to exit just as title_finish does, and the positive
        // button finishes the activity.
        main.webView.clearHistory();
        shadowOf(main).clickMenuItem(R.id.action_back);
        assertTrue(asksToExit(main));
        Robo.dialog().dismiss();
        shadowOf(main).clickMenuItem(R.id.title_finish);
        assertTrue(asksToExit(main));
        Robo.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    /**
     * Sets both spinners in the showing option dialog, then idles 100 ms so their selection
     * listeners run.
     */
    private static void choose(int typePosition, int arcPosition) {
        AlertDialog d = Robo.dialog();
        ((Spinner) d.findViewById(R.id.dlg_select_top_menu_type_spinner)).setSelection(typePosition);
        ((Spinner) d.findViewById(R.id.dlg_select_arc_position_spinner)).setSelection(arcPosition);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String pref(String key) {
        return Util.GetSharedPreferences(RuntimeEnvironment.getApplication(), key);
    }

    @Test
    public void optionDialogSavesAndRebuildsCancelKeepsAndRefusesNoneWithNone() {
        IbWebViewer main = start("line_bottom", "arc_left_top");
        main.DisplayOption();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog d = Robo.dialog();
        // The spinner positions follow the saved preferences: line_bottom is type 1 and
        // arc_left_top is arc 0, so choose(0, 2) gives line_top and arc_right_bottom.
        assertEquals(1, ((Spinner) d.findViewById(R.id.dlg_select_top_menu_type_spinner)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) d.findViewById(R.id.dlg_select_arc_position_spinner)).getSelectedItemPosition());
        choose(0, 2);
        RelativeLayout before = main.rootLayout;
        Robo.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("line_top", pref("menu_type"));
        assertEquals("arc_right_bottom", pref("menu_arc_position"));
        // Saving rebuilds the screen: rootLayout is a new object and view 100001 now sits at the
        // top.
        assertTrue(before != main.rootLayout);
        assertEquals(RelativeLayout.TRUE, rules(main.findViewById(100001))[RelativeLayout.ALIGN_PARENT_TOP]);

        main.DisplayOption();
        choose(2, 0);
        // Cancel keeps the saved type even though the spinner showed another one.
        Robo.click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("line_top", pref("menu_type"));

        main.DisplayOption();
        // Type 2 with arc 4 is refused with the menu_none_both_error toast, and neither preference
        // changes.
        choose(2, 4);
        Robo.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.menu_none_both_error), ShadowToast.getTextOfLatestToast());
        assertEquals("line_top", pref("menu_type"));
        assertEquals("arc_right_bottom", pref("menu_arc_position"));
    }

    private static void back(IbWebViewer main) {
        // Calls onKeyDown directly with a down event, the path both the popup and back-key tests
        // use.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * After a finished load, the test shows a custom view, opens a window and sets history, then
     * checks that each back press undoes one of these, in that order.
     */
    @Test
    public void backKeyUnwindsCustomViewThenWindowThenHistoryThenAsksToExit() {
        IbWebViewer main = start();
        WebChromeClient chrome = shadowOf(main.webView).getWebChromeClient();
        chrome.onProgressChanged(main.webView, 100);
        boolean[] hidden = {false};
        View video = new View(main);
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, main.webView.getVisibility());
        assertEquals(View.VISIBLE, ((View) video.getParent()).getVisibility());
        Message window = Message.obtain(new Handler(Looper.getMainLooper()));
        // onCreateWindow expects the message's obj to be a WebViewTransport, so one is made on the
        // web view.
        window.obj = main.webView.new WebViewTransport();
        chrome.onCreateWindow(main.webView, false, true, window);
        shadowOf(main.webView).setCanGoBack(true);

        back(main);
        // The first back hides the custom view through its callback and shows the web view again;
        // the opened window keeps the child count at 2.
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, main.webView.getVisibility());
        assertEquals(2, main.webView.getViewCount());
        back(main);
        // The second back removes the window and the third goes back in history; only with nothing
        // left does back ask to exit.
        assertEquals(1, main.webView.getViewCount());
        back(main);
        assertEquals(1, shadowOf(main.webView).getGoBackInvocations());
        shadowOf(main.webView).setCanGoBack(false);
        back(main);
        assertTrue(asksToExit(main));
        Robo.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}

/*
 * Robolectric tests that launch the real MainActivity and then act as the page by calling the
 * WebViewClient and WebChromeClient the activity installed on its WebView. Each test starts from
 * launch, which captures the WebView, its shadow and both clients. Tests click views found by
 * label through a breadth-first walk of the window, advance main-looper time with idleFor to fire
 * delayed work, and assert on shadow state: last loaded URL, last evaluated script, reload and
 * goBack counts, started intents and toasts. The ScrollableWebView shadow, registered through
 * @Config, lets pull-to-refresh see whether the page is scrolled to its top.
 */
package online.quavelin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches the real MainActivity. The reading-shelf website is not loaded under Robolectric, so
 * the tests play the page's part by calling the WebView's clients.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ScrollableWebView.class)
public class MainActivityTest {
    /**
     * SITE ends with the query's question mark, so every page URL is SITE plus its parameters;
     * only HOME carries app=1, which is why the Home tab is special-cased when tabs are checked.
     */
    private static final String SITE = "https://reading-shelf.example/index.php?";
    private static final String HOME = SITE + "view=library&app=1";

    /** Gives the WebView a long page, scrolled as far as getScrollY, as a real one has. */
    @Implements(WebView.class)
    public static class ScrollableWebView extends ShadowWebView {
        /**
         * Robolectric injects the WebView this shadow backs, so the offset below follows any
         * scrollTo a test makes on that WebView.
         */
        @RealObject private WebView realWebView;

        @Implementation
        protected int computeVerticalScrollOffset() {
            // At scroll 0 the page reads as at its top, which pull-to-refresh needs; after
            // scrollTo(0, 40) the offset is 40 and a pull no longer reloads.
            return realWebView.getScrollY();
        }

        @Implementation
        protected int computeVerticalScrollRange() {
            // A fixed range of 10000 makes the page longer than its scroll offset in every test,
            // so it can always scroll.
            return 10000;
        }
    }

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    /**
     * Both clients are read once after launch, so the tests rely on the activity not swapping them
     * out later.
     */
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void launch() {
        // setup() runs the activity through create, start and resume, so the layout is attached
        // and the first page load has been issued before any assertion.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = view(WebView.class);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
        chrome = shadowWebView.getWebChromeClient();
    }

    @Test
    public void launchShowsTopBarHomePageAndBottomNavigation() {
        assertEquals(activity.getColor(R.color.brand_primary), activity.getWindow().getStatusBarColor());
        assertEquals("☰", ((TextView) view("Menu")).getText().toString());
        assertTrue(view("My Library").isShown());
        assertEquals("♥", ((TextView) view("Liked Books")).getText().toString());
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
        assertEquals("Home", activeTab());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // CookieManager is a process-wide singleton, so this checks global cookie acceptance
        // rather than a setting of this WebView.
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void topBarLoadsLikedBooksAndHome() {
        view("Liked Books").performClick();
        assertEquals(SITE + "view=likes", shadowWebView.getLastLoadedUrl());
        view("My Library").performClick();
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void quickMenuItemsLoadTheirPages() {
        view("Menu").performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        List<String> loaded = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // The listener is called directly through the shadow instead of tapping the popup;
            // each item must report it was handled, and because results are collected in menu
            // order the expected list also fixes the order of the items.
            assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i)));
            loaded.add(menu.getItem(i).getTitle() + " " + shadowWebView.getLastLoadedUrl());
        }
        assertEquals(Arrays.asList(
                "Home " + HOME,
                "Collections " + SITE + "view=collections",
                "Books " + SITE + "view=books",
                "New Folder " + SITE + "view=add-folder",
                "New Book " + SITE + "view=add-book",
                "Settings " + SITE + "view=settings",
                "Logout " + SITE + "action=logout"), loaded);
    }

    @Test
    public void bottomTabsLoadTheirPages() {
        for (String tab : new String[] {"Collections", "Books", "Settings", "Home"}) {
            view(tab).performClick();
            // Other tabs use their lower-cased label as the view, e.g. "Books" gives view=books,
            // while Home maps to view=library&app=1.
            String view = tab.equals("Home") ? "library&app=1" : tab.toLowerCase();
            assertEquals(SITE + "view=" + view, shadowWebView.getLastLoadedUrl());
        }
    }

    @Test
    public void finishedPageMarksTheTabForItsView() {
        // Detail pages such as book&id=3 and folder&id=8 mark Books, and likes, which has no tab
        // of its own, marks Home.
        String[][] pages = {
                {"view=collections", "Collections"}, {"view=book&id=3", "Books"},
                {"view=folder&id=8", "Books"}, {"view=books", "Books"},
                {"view=settings", "Settings"}, {"view=likes", "Home"}};
        for (String[] page : pages) {
            client.onPageFinished(webView, SITE + page[0]);
            // The page query is the failure message, so a failing case names which URL marked the
            // wrong tab.
            assertEquals(page[0], page[1], activeTab());
        }
    }

    @Test
    public void siteLinksStayInsideAndOthersOpenOutside() {
        // Returning false lets the WebView load the link itself; both the exact host and an m.
        // subdomain over http stay inside the app.
        assertFalse(overrides("https://reading-shelf.example/index.php?view=book&id=1"));
        assertFalse(overrides("http://m.reading-shelf.example/cover.png"));

        // This host ends with the site's name but without a dot before it, and the test expects it
        // to leave the app through an ACTION_VIEW intent.
        assertTrue(overrides("https://other-reading-shelf.example/"));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://other-reading-shelf.example/", external.getDataString());
        assertTrue(overrides("mailto:help@reading-shelf.example"));
        assertEquals("mailto", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // The intent: URI names an explicit component, yet the started intent must be browsable
        // with no component or selector, so a web link cannot aim at one particular app component.
        assertTrue(overrides("intent://scan/#Intent;scheme=zxing;component=com.example/.Scanner;end"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());
        assertNull(intent.getSelector());
        // None of the overridden links changed what the WebView shows; the last load is still the
        // home page from launch.
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void linkWithNoAppToOpenItShowsToastAndLoadsNothing() {
        // With activity checking on, starting an intent that no installed app resolves throws,
        // which drives the no-app path; a plain URL and an intent: URI each end in their own toast
        // text.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(overrides("market://details?id=nothing.here"));
        assertEquals("इस लिंक को खोलने के लिए कोई ऐप उपलब्ध नहीं है", ShadowToast.getTextOfLatestToast());
        assertTrue(overrides("intent://scan/#Intent;scheme=zxing;end"));
        assertEquals("लिंक खोला नहीं जा सका", ShadowToast.getTextOfLatestToast());
        // Neither failed link left a started intent behind.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void progressBarFollowsLoadingAndChromeScriptRunsAfterEachPage() {
        ProgressBar progress = view(ProgressBar.class);
        // A page start shows the bar, progress below 100 updates it and keeps it shown, and 100
        // hides it.
        client.onPageStarted(webView, SITE + "view=books", null);
        assertTrue(progress.isShown());
        chrome.onProgressChanged(webView, 60);
        assertEquals(60, progress.getProgress());
        assertTrue(progress.isShown());
        chrome.onProgressChanged(webView, 100);
        assertFalse(progress.isShown());

        client.onPageStarted(webView, SITE + "view=books", null);
        // Finishing a page hides the bar and runs the chrome script at once; after a further
        // second it is still the last script, so a non-home page gets no later layout pass.
        client.onPageFinished(webView, SITE + "view=books");
        assertFalse(progress.isShown());
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("my-book-native-app-chrome"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("my-book-native-app-chrome"));
    }

    @Test
    public void libraryHomeLayoutRunsAgainAt250And850Milliseconds() {
        // On the home page the chrome script runs first; at 249 ms it is still the last script,
        // and at 250 ms the mobile layout script replaces it.
        client.onPageFinished(webView, HOME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(249));
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("my-book-native-app-chrome"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("my-book-mobile-layout"));
        // A marker script overwrites the last evaluation, so seeing the layout script again after
        // 600 more ms (850 ms in all) proves a second pass ran rather than the first one
        // lingering.
        webView.evaluateJavascript("between passes", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("my-book-mobile-layout"));
    }

    @Test
    public void errorScreenShowsForFailedPageOnlyAndRetryReloads() {
        // The retry button is found by its text, which is how the error screen is located.
        View retry = view("फिर से कोशिश करें");
        // An error for a subresource (not main frame) leaves the error screen hidden.
        client.onReceivedError(webView, request(SITE + "cover.png", false), null);
        assertFalse(retry.isShown());
        client.onPageStarted(webView, SITE + "view=books", null);
        // A main-frame error shows the error screen and hides the progress bar even though a page
        // load had started.
        client.onReceivedError(webView, request(SITE + "view=books", true), null);
        assertTrue(retry.isShown());
        assertFalse(view(ProgressBar.class).isShown());

        // Retry hides the error screen and reloads exactly once.
        retry.performClick();
        assertFalse(retry.isShown());
        assertEquals(1, shadowWebView.getReloadInvocations());

        client.onReceivedError(webView, request(SITE + "view=books", true), null);
        // Choosing a tab while the error screen shows clears it and loads that tab's page.
        view("Settings").performClick();
        assertFalse(retry.isShown());
        assertEquals(SITE + "view=settings", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backHidesErrorThenGoesBackThenLeaves() {
        View retry = view("फिर से कोशिश करें");
        client.onReceivedError(webView, request(HOME, true), null);
        shadowWebView.setCanGoBack(true);
        // Back first only hides the error screen, without going back even though history exists;
        // the next press goes back, and once no history remains back finishes the activity.
        activity.onBackPressed();
        assertFalse(retry.isShown());
        assertEquals(0, shadowWebView.getGoBackInvocations());

        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowWebView.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPullReloadsOnceUntilThePageFinishes() {
        // A 300 px pull reloads and shows the refreshing label; a second pull while refreshing
        // does not reload again.
        pull(300);
        assertEquals(1, shadowWebView.getReloadInvocations());
        assertTrue(view("↻  रिफ्रेश हो रहा है...").isShown());
        pull(300);
        assertEquals(1, shadowWebView.getReloadInvocations());

        client.onPageFinished(webView, HOME);
        // After the page finishes, one second of looper time lets the WebView slide back to
        // translation 0, and the next pull reloads again, bringing the count to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, webView.getTranslationY(), 0f);
        pull(300);
        assertEquals(2, shadowWebView.getReloadInvocations());
    }

    @Test
    public void shortPullOrScrolledPageDoesNotReload() {
        // A pull to y 100 travels 90 px from the touch-down, short of what triggers a reload; the
        // WebView still returns to translation 0.
        pull(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, webView.getTranslationY(), 0f);
        // Scrolled 40 px down, the page is not at its top, so the layout does not intercept the
        // drag and the WebView is never moved.
        webView.scrollTo(0, 40);
        pull(300);
        assertEquals(0f, webView.getTranslationY(), 0f);
        assertEquals(0, shadowWebView.getReloadInvocations());
    }

    @Test
    public void fileChooserAnswersEachPickOnce() {
        List<Uri[]> answers = new ArrayList<>();
        Uri photo = Uri.parse("content://media/1");
        Uri scan = Uri.parse("content://media/2");

        // Opening returns true and starts an ACTION_CHOOSER whose wrapped picker has
        // CATEGORY_OPENABLE, although createIntent in these params sets no category.
        assertTrue(openChooser(answers::add));
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        // A single pick arrives through getData and is answered as a one-element array.
        answer(Activity.RESULT_OK, new Intent().setData(photo));

        openChooser(answers::add);
        Intent multiple = new Intent();
        // Several picks arrive through ClipData and are answered in clip order: photo, then scan.
        multiple.setClipData(ClipData.newRawUri("photos", photo));
        multiple.getClipData().addItem(new ClipData.Item(scan));
        answer(Activity.RESULT_OK, multiple);

        openChooser(answers::add);
        // A cancelled pick answers the callback with null.
        answer(Activity.RESULT_CANCELED, null);

        // A second chooser cancels the pending one, and only the second gets the pick.
        List<Uri[]> second = new ArrayList<>();
        openChooser(answers::add);
        openChooser(second::add);
        answer(Activity.RESULT_OK, new Intent().setData(scan));

        // Four answers: one photo, photo plus scan, the cancel's null, and the null given to the
        // chooser that the second one superseded.
        assertEquals(4, answers.size());
        assertArrayEquals(new Uri[] {photo}, answers.get(0));
        assertArrayEquals(new Uri[] {photo, scan}, answers.get(1));
        assertNull(answers.get(2));
        assertNull(answers.get(3));
        assertArrayEquals(new Uri[] {scan}, second.get(0));
        assertEquals(1, second.size());
    }

    @Test
    public void fileChooserWithNoPickerAppShowsToast() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        List<Uri[]> answers = new ArrayList<>();
        // With no picker app, opening returns false and shows a toast.
        assertFalse(openChooser(answers::add));
        assertEquals("फाइल picker उपलब्ध नहीं है", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Opening another chooser after the failed one leaves answers empty, so the failed
        // callback was not kept pending and then answered with null.
        openChooser(uris -> { });
        assertTrue(answers.isEmpty());
    }

    @Test
    public void locationPromptIsDeniedAndNotRemembered() {
        List<Object> answer = new ArrayList<>();
        // The prompt is answered at once with the same origin, allow false and retain false.
        chrome.onGeolocationPermissionsShowPrompt("https://reading-shelf.example",
                (origin, allow, retain) -> answer.addAll(Arrays.asList(origin, allow, retain)));
        assertEquals(Arrays.asList("https://reading-shelf.example", false, false), answer);
    }

    private boolean overrides(String url) {
        // Every request is built as main-frame, so this checks top-level navigations only.
        return client.shouldOverrideUrlLoading(webView, request(url, true));
    }

    private boolean openChooser(ValueCallback<Uri[]> callback) {
        return chrome.onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        });
    }

    private void answer(int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the oldest started-for-result intent not yet answered and delivers the result to
        // the activity with that intent's request.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
    }

    /**
     * Drags down from y 10 to toY as Android hands the gesture to the pull-to-refresh layout: the
     * WebView takes the touch unless the layout intercepts the first move.
     */
    private void pull(float toY) {
        // The WebView's parent is the pull-to-refresh layout that decides whether a drag belongs
        // to it.
        ViewGroup layout = (ViewGroup) webView.getParent();
        // The touch-down must never be intercepted, or the WebView would lose every tap.
        assertFalse(layout.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 10)));
        // The first move is a 20 px drag; only if the layout claims it do the later move and
        // release go to the layout, otherwise the WebView would handle the gesture, which is not
        // simulated here.
        if (layout.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 30))) {
            layout.onTouchEvent(touch(MotionEvent.ACTION_MOVE, toY));
            layout.onTouchEvent(touch(MotionEvent.ACTION_UP, toY));
        }
    }

    private static MotionEvent touch(int action, float y) {
        // Down and event times are both 0 and x is fixed at 100, so only the action and y vary.
        return MotionEvent.obtain(0, 0, action, 100, y, 0);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A GET with a gesture and no redirect, so only the URL and main-frame flag differ between
        // calls.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The active tab is the one whose text is brand_primary; null means none is marked, and a
     * second match fails the test.
     */
    private String activeTab() {
        String active = null;
        for (String tab : new String[] {"Home", "Collections", "Books", "Settings"}) {
            if (((TextView) view(tab)).getCurrentTextColor() == activity.getColor(R.color.brand_primary)) {
                assertNull("two tabs active", active);
                active = tab;
            }
        }
        return active;
    }

    /**
     * The list grows while it is walked, so the index loop also visits children appended during
     * the walk, giving breadth-first order from the decor view.
     */
    private List<View> views() {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int child = 0; child < group.getChildCount(); child++) {
                    views.add(group.getChildAt(child));
                }
            }
        }
        return views;
    }

    /** The view whose content description or text is the given label. */
    private View view(String label) {
        // The first match in breadth-first order wins, checking the content description before a
        // TextView's text.
        for (View view : views()) {
            if (label.equals(view.getContentDescription())
                    || view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no view " + label);
    }

    /**
     * Returns the first view of the given type in the same order, so the tests assume one WebView
     * and one ProgressBar.
     */
    private <T extends View> T view(Class<T> type) {
        for (View view : views()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}

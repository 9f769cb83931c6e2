/*
 * Shows one website inside a WebView that sits between a native top bar and a four-item bottom
 * navigation bar, with every view built in code. onCreate builds the views, attaches WebsiteClient
 * and WebsiteChromeClient, then loads the home URL. After that, taps on the bars, the quick menu,
 * pull-to-refresh and the retry button all end in loadUrl or reload. WebsiteClient keeps links on
 * the site host inside the WebView and hands other links to other apps. After each page finishes
 * it injects CSS and highlights the bottom item that matches the page's view query parameter. The
 * callbacks share state through the activity fields: the progress bar, the error overlay, the
 * refresh layout and the pending file-chooser callback.
 */
package online.quavelin.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
    private static final String SITE_HOST = "reading-shelf.example";
    private static final String HOME_URL = "https://reading-shelf.example/index.php?view=library&app=1";
    /**
     * Links the chooser started in onShowFileChooser to its result in onActivityResult, which
     * ignores every other request code.
     */
    private static final int FILE_CHOOSER_REQUEST = 42;

    private WebView webView;
    private ProgressBar pageProgress;
    private View errorScreen;
    private PullToRefreshLayout pullToRefresh;
    private TextView[] bottomNavItems;
    /**
     * Set in onShowFileChooser and read in onActivityResult. It is cleared after it is answered,
     * and a newer chooser answers an older pending one with null before replacing it.
     */
    private ValueCallback<Uri[]> filePickerCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getColor(R.color.brand_primary));
        getWindow().setNavigationBarColor(getColor(R.color.brand_surface));
        // buildUi must run first because it creates webView, which configureWebView then uses.
        buildUi();
        configureWebView();
        webView.loadUrl(HOME_URL);
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(false);
        // With wide viewport off, the layout width equals the WebView width in CSS pixels. The
        // max-width media queries injected after each load are evaluated against that width.
        settings.setUseWideViewPort(false);
        // Lets page media start playing without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Also accepts cookies set by content from hosts other than the page's own.
        cookies.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebsiteClient());
        webView.setWebChromeClient(new WebsiteChromeClient());
        // WebView state is not saved with the instance, so a recreated activity starts again from
        // HOME_URL in onCreate.
        webView.setSaveEnabled(false);
        // Turns off the overscroll effect; the top-of-page pull is handled by PullToRefreshLayout
        // instead.
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    private void buildUi() {
        LinearLayout appShell = new LinearLayout(this);
        appShell.setOrientation(LinearLayout.VERTICAL);
        appShell.setBackgroundColor(Color.WHITE);
        // Vertical stack: a fixed 58dp top bar, the content area with weight 1 taking the
        // remaining height, and a fixed 66dp bottom bar.
        appShell.addView(createTopBar(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(58)));

        FrameLayout content = new FrameLayout(this);
        pullToRefresh = new PullToRefreshLayout(this);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        pullToRefresh.setWebView(webView);
        // A release past the trigger distance reloads the page. onPageFinished or a main-frame
        // error later calls finishRefresh to put the layout back.
        pullToRefresh.setOnRefreshListener(() -> webView.reload());
        content.addView(pullToRefresh, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        pageProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pageProgress.setProgressTintList(ColorStateList.valueOf(getColor(R.color.brand_primary)));
        pageProgress.setVisibility(View.GONE);
        // Added after the refresh layout, so this 3dp strip draws over the top edge of the page.
        content.addView(pageProgress, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP));

        // Added last, so when visible it covers both the page and the progress strip. It starts
        // GONE.
        errorScreen = createErrorScreen();
        content.addView(errorScreen, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        appShell.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        appShell.addView(createBottomNavigation(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(66)));
        setContentView(appShell);
    }

    private LinearLayout createTopBar() {
        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(10), dp(4), dp(10), dp(4));
        topBar.setBackgroundColor(getColor(R.color.brand_surface));
        topBar.setElevation(dp(4));

        // The button also serves as the anchor the popup menu opens from.
        TextView menuButton = createTopButton("☰", "Menu");
        menuButton.setOnClickListener(v -> showQuickMenu(menuButton));
        topBar.addView(menuButton, new LinearLayout.LayoutParams(
                dp(46), LinearLayout.LayoutParams.MATCH_PARENT));

        TextView title = new TextView(this);
        title.setText("My Library");
        title.setTextColor(getColor(R.color.brand_text));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setContentDescription("My Library Home");
        title.setClickable(true);
        title.setFocusable(true);
        // Tapping the title acts as a Home button.
        title.setOnClickListener(v -> navigateTo(HOME_URL));
        topBar.addView(title, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        TextView likedBooksButton = createTopButton("♥", "Liked Books");
        likedBooksButton.setTextColor(Color.rgb(166, 56, 72));
        likedBooksButton.setOnClickListener(v -> navigateTo("https://reading-shelf.example/index.php?view=likes"));
        topBar.addView(likedBooksButton, new LinearLayout.LayoutParams(
                dp(46), LinearLayout.LayoutParams.MATCH_PARENT));
        return topBar;
    }

    private TextView createTopButton(String icon, String description) {
        TextView button = new TextView(this);
        button.setText(icon);
        button.setTextColor(getColor(R.color.brand_text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription(description);
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    private LinearLayout createBottomNavigation() {
        LinearLayout navigation = new LinearLayout(this);
        navigation.setGravity(Gravity.CENTER);
        navigation.setPadding(dp(7), dp(5), dp(7), dp(5));
        navigation.setBackgroundColor(getColor(R.color.brand_surface));
        navigation.setElevation(dp(8));

        // Indices here must match both the urls array below and the index chosen in
        // updateBottomNavigation: 0 Home, 1 Collections, 2 Books, 3 Settings.
        bottomNavItems = new TextView[] {
                createBottomNavItem("⌂", "Home"),
                createBottomNavItem("▦", "Collections"),
                createBottomNavItem("▤", "Books"),
                createBottomNavItem("⚙", "Settings")
        };
        String[] urls = {
                HOME_URL,
                "https://reading-shelf.example/index.php?view=collections",
                "https://reading-shelf.example/index.php?view=books",
                "https://reading-shelf.example/index.php?view=settings"
        };

        for (int i = 0; i < bottomNavItems.length; i++) {
            String url = urls[i];
            // url is copied into a loop-local variable so each lambda captures its own value. The
            // loop counter i cannot be captured because it is not effectively final.
            bottomNavItems[i].setOnClickListener(v -> navigateTo(url));
            navigation.addView(bottomNavItems[i], new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }

        // Highlights Home before any page has finished loading. Later highlights come from
        // onPageFinished.
        updateBottomNavigation(HOME_URL);
        return navigation;
    }

    private TextView createBottomNavItem(String icon, String label) {
        TextView item = new TextView(this);
        // The newline puts the icon glyph above the label.
        item.setText(icon + "\n" + label);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        item.setLineSpacing(dp(1), 1f);
        item.setGravity(Gravity.CENTER);
        item.setContentDescription(label);
        item.setClickable(true);
        item.setFocusable(true);
        item.setPadding(dp(2), dp(4), dp(2), dp(3));
        return item;
    }

    private void showQuickMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        // The item ids 1 to 7 are the values the switch below handles. The order argument keeps
        // the menu in the listed order.
        menu.getMenu().add(0, 1, 0, "Home");
        menu.getMenu().add(0, 2, 1, "Collections");
        menu.getMenu().add(0, 3, 2, "Books");
        menu.getMenu().add(0, 4, 3, "New Folder");
        menu.getMenu().add(0, 5, 4, "New Book");
        menu.getMenu().add(0, 6, 5, "Settings");
        menu.getMenu().add(0, 7, 6, "Logout");
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1: navigateTo(HOME_URL); return true;
                case 2: navigateTo("https://reading-shelf.example/index.php?view=collections"); return true;
                case 3: navigateTo("https://reading-shelf.example/index.php?view=books"); return true;
                case 4: navigateTo("https://reading-shelf.example/index.php?view=add-folder"); return true;
                case 5: navigateTo("https://reading-shelf.example/index.php?view=add-book"); return true;
                case 6: navigateTo("https://reading-shelf.example/index.php?view=settings"); return true;
                case 7: navigateTo("https://reading-shelf.example/index.php?action=logout"); return true;
                // An unknown id returns false, which leaves the click unhandled.
                default: return false;
            }
        });
        menu.show();
    }

    private void navigateTo(String url) {
        // Hides the overlay right away so the new load can be seen even before onPageStarted runs.
        // The null checks cover calls made before buildUi has created the views.
        if (errorScreen != null) {
            errorScreen.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    private void updateBottomNavigation(String pageUrl) {
        // Returns early if the navigation items do not exist yet, because the loop below would
        // otherwise fail.
        if (bottomNavItems == null) {
            return;
        }

        Uri uri = Uri.parse(pageUrl);
        String view = uri.getQueryParameter("view");
        // Any other view value, or none at all, selects Home. For example, view=book maps to index
        // 2 (Books), while view=likes falls through to 0 (Home).
        int selected = 0;
        if ("collections".equals(view)) {
            selected = 1;
        } else if ("books".equals(view) || "book".equals(view) || "folder".equals(view)) {
            selected = 2;
        } else if ("settings".equals(view)) {
            selected = 3;
        }

        for (int i = 0; i < bottomNavItems.length; i++) {
            boolean active = i == selected;
            // Each item gets its own new drawable on every update, so changing one item's state
            // never affects the others.
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setCornerRadius(dp(12));
            background.setColor(active ? Color.rgb(231, 242, 237) : Color.TRANSPARENT);
            bottomNavItems[i].setBackground(background);
            bottomNavItems[i].setTextColor(active ? getColor(R.color.brand_primary) : Color.rgb(92, 101, 96));
            bottomNavItems[i].setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    // Hides the website's own header and APK download links inside the app.
    private void enforceNativeAppChrome(WebView view) {
        // The style element's id makes repeat injections after each onPageFinished add the rule
        // only once per document. Below 900 CSS pixels it hides the page header and removes the
        // padding that made room for it.
        String script = "(function(){"
                + "var id='my-book-native-app-chrome';"
                + "if(!document.getElementById(id)){"
                + "var style=document.createElement('style');"
                + "style.id=id;"
                + "style.textContent='@media (max-width:900px){.site-header{display:none!important}.app-shell{padding-top:0!important}body{padding-bottom:0!important}}.apk-download-link,.apk-download-nav{display:none!important}';"
                + "(document.head||document.documentElement).appendChild(style);"
                + "}"
                + "})();";
        // The null callback means the script's result is not used.
        view.evaluateJavascript(script, null);
    }

    private View createErrorScreen() {
        LinearLayout background = new LinearLayout(this);
        background.setGravity(Gravity.CENTER);
        background.setPadding(dp(24), dp(24), dp(24), dp(24));
        background.setBackgroundColor(Color.rgb(247, 250, 255));
        // Starts hidden. onReceivedError shows it only for main-frame failures, and back, retry or
        // the next navigation hide it.
        background.setVisibility(View.GONE);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundResource(R.drawable.error_panel);

        TextView title = new TextView(this);
        title.setText("इंटरनेट से कनेक्ट नहीं हो पाया");
        title.setTextColor(getColor(R.color.brand_text));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);

        TextView message = new TextView(this);
        message.setText("कनेक्शन जांचें और फिर से कोशिश करें।");
        message.setTextColor(Color.rgb(87, 98, 119));
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        message.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp(10);
        panel.addView(message, messageParams);

        Button retry = new Button(this);
        retry.setText("फिर से कोशिश करें");
        retry.setTextColor(Color.WHITE);
        retry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        retry.setAllCaps(false);
        retry.setBackgroundColor(getColor(R.color.brand_primary));
        // Hides the overlay and reloads whatever page the WebView last tried to show.
        retry.setOnClickListener(v -> {
            errorScreen.setVisibility(View.GONE);
            webView.reload();
        });
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = dp(20);
        panel.addView(retry, retryParams);

        background.addView(panel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return background;
    }

    @Override
    public void onBackPressed() {
        // Back press order: first close the error overlay, then step back in WebView history, then
        // fall through to the default activity behaviour.
        if (errorScreen.getVisibility() == View.VISIBLE) {
            errorScreen.setVisibility(View.GONE);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns early for other requests, or when no chooser is waiting, so a late result cannot
        // reach a callback that was already answered.
        if (requestCode != FILE_CHOOSER_REQUEST || filePickerCallback == null) {
            return;
        }

        // Stays null on cancel or when no data comes back, which tells the page that nothing was
        // chosen.
        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null) {
            // Multi-select pickers return ClipData, so it is checked before the single Uri in
            // getData.
            if (data.getClipData() != null) {
                int count = data.getClipData().getItemCount();
                results = new Uri[count];
                for (int i = 0; i < count; i++) {
                    results[i] = data.getClipData().getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                results = new Uri[] {data.getData()};
            }
        }
        filePickerCallback.onReceiveValue(results);
        // Cleared so the next onShowFileChooser does not answer this callback a second time.
        filePickerCallback = null;
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    private int dp(int value) {
        // Converts dp to pixels and truncates the result. At density 2.75, dp(58) gives 159.5,
        // which becomes 159.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private boolean isSiteUrl(Uri uri) {
        String host = uri.getHost();
        // Matches the site host exactly or any subdomain of it. The leading dot rejects hosts that
        // only end with the same characters without a dot boundary.
        return host != null && (host.equals(SITE_HOST) || host.endsWith("." + SITE_HOST));
    }

    private boolean isLibraryHome(String pageUrl) {
        Uri uri = Uri.parse(pageUrl);
        // True only when the path is exactly /index.php and the view parameter is library, which
        // HOME_URL satisfies.
        return "/index.php".equals(uri.getPath()) && "library".equals(uri.getQueryParameter("view"));
    }

    private void enforceLibraryHomeLayout(WebView view) {
        // Uses a different style id from enforceNativeAppChrome, so both styles can exist in the
        // same document. Below 700 CSS pixels it stacks the hero's content, art and finder into a
        // single grid column and hides horizontal overflow. The scroll resets run on every call,
        // even when the style is already present.
        String script = "(function(){"
                + "var id=\"my-book-mobile-layout\";"
                + "if(!document.getElementById(id)){"
                + "var style=document.createElement(\"style\");"
                + "style.id=id;"
                + "style.textContent=\"@media (max-width:700px){body{overflow-x:hidden!important}.library-hero{display:grid!important;grid-template-columns:1fr!important;grid-template-rows:auto auto auto!important}.library-hero-content{display:flex!important;grid-column:1!important;grid-row:1!important}.library-hero-art{display:block!important;grid-column:1!important;grid-row:2!important}.library-hero .book-finder{display:block!important;grid-column:1!important;grid-row:3!important}}\";"
                + "(document.head||document.documentElement).appendChild(style);"
                + "}"
                + "window.scrollTo(0,0);document.documentElement.scrollTop=0;document.body.scrollTop=0;"
                + "})();";
        // Resets the WebView's own native scroll as well as the document scroll set by the script.
        view.scrollTo(0, 0);
        view.evaluateJavascript(script, null);
    }

    private void openExternal(Uri uri) {
        try {
            // Any scheme can reach this method. If no app can handle it, a short toast is shown
            // instead of crashing.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "इस लिंक को खोलने के लिए कोई ऐप उपलब्ध नहीं है", Toast.LENGTH_SHORT).show();
        }
    }

    private class WebsiteClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String scheme = uri.getScheme();
            // The scheme comparison ignores case, so "HTTPS" counts as web too.
            boolean web = "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
            if (web && isSiteUrl(uri)) {
                // Returning false lets the WebView load site pages itself. Web links to any other
                // host fall through to openExternal.
                return false;
            }

            if ("intent".equalsIgnoreCase(scheme)) {
                try {
                    // Parses intent: URIs, adds the browsable category, and clears the component
                    // and selector. The resulting intent therefore resolves only through normal
                    // matching and cannot name a specific component. Any exception during parsing
                    // or launch shows a toast.
                    Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "लिंक खोला नहीं जा सका", Toast.LENGTH_SHORT).show();
                }
            } else {
                openExternal(uri);
            }
            // Returning true stops the WebView from loading any non-site URL itself.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Every new load clears an earlier error overlay and shows the progress strip.
            errorScreen.setVisibility(View.GONE);
            pageProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageProgress.setVisibility(View.GONE);
            // This does nothing unless a pull started the load, because of the guard in
            // finishRefresh.
            pullToRefresh.finishRefresh();
            enforceNativeAppChrome(view);
            updateBottomNavigation(url);
            if (isLibraryHome(url)) {
                // The home layout is reapplied 250 ms and 850 ms after the page finishes. Thanks
                // to the id guard, the second run only repeats the scroll reset.
                view.postDelayed(() -> enforceLibraryHomeLayout(view), 250);
                view.postDelayed(() -> enforceLibraryHomeLayout(view), 850);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors for images, scripts and other subresources are ignored. Only a main-frame
            // failure brings up the overlay and ends the refresh.
            if (request.isForMainFrame()) {
                pageProgress.setVisibility(View.GONE);
                pullToRefresh.finishRefresh();
                errorScreen.setVisibility(View.VISIBLE);
            }
        }
    }

    private class WebsiteChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            pageProgress.setProgress(progress);
            // The strip shows while progress is below 100 and hides once it reaches 100.
            pageProgress.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> callback,
                FileChooserParams params) {
            // Answers any chooser still pending with null before storing the new callback, so the
            // older request is not left waiting.
            if (filePickerCallback != null) {
                filePickerCallback.onReceiveValue(null);
            }
            filePickerCallback = callback;
            try {
                // createIntent builds the picker from the file input's accept types and
                // multiple-selection setting.
                Intent picker = params.createIntent();
                picker.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(
                        Intent.createChooser(picker, "फाइल चुनें"), FILE_CHOOSER_REQUEST);
                return true;
            } catch (ActivityNotFoundException e) {
                // If no picker app exists, the stored callback is dropped without being answered
                // and false is returned to the WebView.
                filePickerCallback = null;
                Toast.makeText(MainActivity.this, "फाइल picker उपलब्ध नहीं है", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(
                String origin,
                GeolocationPermissions.Callback callback) {
            // Denies location to every origin. Passing false for retain means the decision is not
            // remembered, so the request comes back next time.
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Wraps the WebView, at child index 0, with a floating indicator and turns a downward drag at
     * the top of the page into a refresh. Intercepting starts the drag, onTouchEvent follows it at
     * 0.55 times the finger distance up to maxDistance, and a release past triggerDistance calls
     * the listener. The refreshing flag blocks new gestures until finishRefresh is called.
     */
    private static class PullToRefreshLayout extends FrameLayout {
        interface OnRefreshListener {
            void onRefresh();
        }

        private final TextView indicator;
        private final int triggerDistance;
        private final int maxDistance;
        private final int touchSlop;
        private WebView webView;
        private OnRefreshListener listener;
        private float downY;
        private float pullDistance;
        private boolean dragging;
        private boolean refreshing;

        PullToRefreshLayout(Context context) {
            super(context);
            setClipChildren(false);
            setClipToPadding(false);
            // Reaching the 92dp trigger takes about 167dp of finger travel (92 / 0.55). The 132dp
            // cap is reached at 240dp.
            triggerDistance = dp(context, 92);
            maxDistance = dp(context, 132);
            touchSlop = dp(context, 8);

            indicator = new TextView(context);
            indicator.setBackgroundResource(R.drawable.pull_indicator);
            indicator.setTextColor(context.getColor(R.color.brand_primary));
            indicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            indicator.setGravity(Gravity.CENTER);
            indicator.setText("↓  खींचकर रिफ्रेश करें");
            indicator.setElevation(dp(context, 4));
            addView(indicator, new LayoutParams(
                    dp(context, 200), dp(context, 48), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            // At rest the indicator sits 54dp up, 6dp more than its 48dp height, so its bottom
            // edge is above the top of this layout.
            indicator.setTranslationY(-dp(context, 54));
        }

        void setWebView(WebView view) {
            webView = view;
            // Index 0 puts the WebView below the indicator in drawing order.
            addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        void setOnRefreshListener(OnRefreshListener onRefreshListener) {
            listener = onRefreshListener;
        }

        // Takes over the gesture only when pulling down while the page is scrolled to the top.
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (webView == null || refreshing) {
                return false;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // downY is also where onTouchEvent measures from, so the pull distance
                    // includes the slop travelled before the gesture was taken over.
                    downY = event.getY();
                    dragging = false;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float delta = event.getY() - downY;
                    // canScrollVertically(-1) is false only when the page cannot scroll further
                    // up, that is, when it is at the top.
                    if (delta > touchSlop && !webView.canScrollVertically(-1)) {
                        dragging = true;
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (webView == null || refreshing) {
                // While refreshing, or before a WebView is set, touches get plain FrameLayout
                // handling.
                return super.onTouchEvent(event);
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // Upward movement is clamped to 0. For example, a finger 200px below downY
                    // gives a pull of 110px, capped at maxDistance.
                    float distance = Math.max(0f, event.getY() - downY);
                    pullDistance = Math.min(maxDistance, distance * 0.55f);
                    updatePullPosition();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // CANCEL is treated like UP, so a cancelled drag past the trigger still
                    // refreshes.
                    if (pullDistance >= triggerDistance) {
                        startRefresh();
                    } else {
                        resetPosition();
                    }
                    dragging = false;
                    return true;
                default:
                    // Returning true for other actions keeps the rest of the gesture coming to
                    // this view.
                    return true;
            }
        }

        private void updatePullPosition() {
            webView.setTranslationY(pullDistance);
            // The indicator trails the page top by 54dp and never rises above its rest position.
            // At a 92dp pull it sits at 38dp, the same place startRefresh animates it to.
            indicator.setTranslationY(Math.max(-dp(getContext(), 54),
                    pullDistance - dp(getContext(), 54)));
            indicator.setText(pullDistance >= triggerDistance
                    ? "↻  छोड़ें और रिफ्रेश करें"
                    : "↓  खींचकर रिफ्रेश करें");
        }

        private void startRefresh() {
            refreshing = true;
            // Snaps the pull to the trigger distance and holds the page there until finishRefresh.
            pullDistance = triggerDistance;
            webView.animate().translationY(triggerDistance).setDuration(160).start();
            indicator.animate().translationY(dp(getContext(), 38)).setDuration(160).start();
            indicator.setText("↻  रिफ्रेश हो रहा है...");
            if (listener != null) {
                listener.onRefresh();
            }
        }

        void finishRefresh() {
            // The guard keeps loads that were not started by a pull from animating the views.
            if (!refreshing) {
                return;
            }
            refreshing = false;
            resetPosition();
        }

        private void resetPosition() {
            pullDistance = 0;
            if (webView != null) {
                webView.animate().translationY(0).setDuration(180).start();
            }
            indicator.animate().translationY(-dp(getContext(), 54)).setDuration(180).start();
        }

        /**
         * Same conversion as the activity's dp. It takes a Context because this static nested
         * class has no activity instance.
         */
        private static int dp(Context context, int value) {
            return (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
        }
    }
}

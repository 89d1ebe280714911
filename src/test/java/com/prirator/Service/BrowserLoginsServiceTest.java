package com.prirator.Service;

import static android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED;
import static android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED;
import static android.view.accessibility.AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED;
import static android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.util.Pair;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirator.Accounts.AccountsList;
import com.prirator.Activities.ApplicationActivity;
import com.prirator.AppTestSupport;
import com.prirator.Fragments.AccountsFragment;
import com.prirator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The accessibility service keeps site logins typed in a browser and fills them. */
@RunWith(RobolectricTestRunner.class)
public class BrowserLoginsServiceTest {
    static final String CHROME = "com.android.chrome", URL = "https://example.com/login";
    ProtectAccessibilityService service;
    AccessibilityNodeInfo urlBar, login, pass, button;

    @Before
    public void setUp() {
        service = Robolectric.buildService(ProtectAccessibilityService.class).create().get();
        page();
    }

    private static AccessibilityNodeInfo node(AccessibilityNodeInfo parent, String id, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setViewIdResourceName(id);
        node.setText(text);
        node.setEditable(text == null);
        shadowOf(parent).addChild(node);
        return node;
    }

    /** The browser's window showing the login page: address bar, login and password fields, button. */
    private void page() {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        urlBar = node(root, CHROME + ":id/url_bar", URL);
        AccessibilityNodeInfo form = node(root, "form", "");
        login = node(form, "email", null);
        pass = node(form, "password", null);
        pass.setPassword(true);
        button = node(form, "signin", "Sign in");
        shadowOf(service).setRootInActiveWindow(root);
    }

    private void event(String pack, int type, AccessibilityNodeInfo source, String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(pack);
        if (text != null) event.getText().add(text);
        shadowOf(event).setSourceNode(source);
        service.onAccessibilityEvent(event);
    }

    private void signIn(String user, String password) {
        event(CHROME, TYPE_VIEW_TEXT_CHANGED, login, user);
        event(CHROME, TYPE_VIEW_TEXT_CHANGED, pass, password);
        event(CHROME, TYPE_VIEW_CLICKED, button, null);
    }

    /** The texts the service set into the node. */
    private static List<String> typed(AccessibilityNodeInfo node) {
        List<String> texts = new ArrayList<>();
        for (Pair<Integer, Bundle> action : shadowOf(node).getPerformedActionsWithArgs()) {
            if (action.first == AccessibilityNodeInfo.ACTION_SET_TEXT)
                texts.add(action.second.getString(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
        }
        return texts;
    }

    private static ApplicationActivity openAccountsTab() {
        ApplicationActivity activity = AppTestSupport.startApp();
        activity.bottomNavigationView.setSelectedItemId(R.id.navigation_accounts);
        AppTestSupport.idle();
        return activity;
    }

    @Test
    public void signInStoresAccountListedInAccountsTab() {
        // Typed on another site's sign-up page and never sent: a button tapped on the next page stores nothing.
        urlBar.setText("https://other.example.org/signup");
        event(CHROME, TYPE_VIEW_TEXT_CHANGED, login, "eve");
        event(CHROME, TYPE_VIEW_TEXT_CHANGED, pass, "pw0");
        urlBar.setText(URL);
        event(CHROME, TYPE_VIEW_CLICKED, button, null);
        signIn("ann", "pw1");
        signIn("ann", "pw2");
        signIn("bob", "pw3");
        ApplicationActivity activity = openAccountsTab();
        AccountsList stored = activity.readAccounts();
        assertEquals(asList(URL, URL), stored.getSiteName());
        assertEquals(asList("ann", "bob"), stored.getLoginText());
        assertEquals(asList("pw2", "pw3"), stored.getPassText());
        assertEquals(asList("true", "false"), stored.getAccState());
        assertEquals(asList("email", "password", "signin"), asList(stored.getLoginID(0), stored.getPassID(0), stored.getBtnID(0)));
        assertEquals("example.com", ((TextView) activity.findViewById(R.id.acc_list_sitename)).getText().toString());
    }

    @Test
    public void loginPageOfStoredSiteIsFilledWithActiveAccount() {
        signIn("ann", "pw1");
        signIn("bob", "pw2");
        page();
        event(CHROME, TYPE_WINDOW_CONTENT_CHANGED, null, null);
        event(CHROME, TYPE_WINDOW_CONTENT_CHANGED, null, null); // a page is filled once
        assertEquals(asList("ann"), typed(login));
        assertEquals(asList("pw1"), typed(pass));
        // Another site, then back: a new visit of the page is filled again.
        urlBar.setText("https://news.example.org/");
        event(CHROME, TYPE_WINDOW_CONTENT_CHANGED, null, null);
        urlBar.setText(URL);
        event(CHROME, TYPE_WINDOW_CONTENT_CHANGED, null, null);
        event(CHROME, TYPE_WINDOW_CONTENT_CHANGED, null, null);
        assertEquals(asList("ann", "ann"), typed(login));
    }

    @Test
    public void focusOnLoginWithTwoAccountsListsThemAndPickingFills() {
        signIn("ann", "pw1");
        signIn("bob", "pw2");
        event(CHROME, TYPE_VIEW_FOCUSED, login, null);
        RecyclerView list = service.accountsView;
        AppTestSupport.idle();
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, ((WindowManager.LayoutParams) list.getLayoutParams()).type);
        assertEquals(2, list.getChildCount());
        assertEquals("bob", ((TextView) list.getChildAt(1).findViewById(R.id.loginText)).getText().toString());
        list.getChildAt(1).performClick();
        assertEquals(asList("bob"), typed(login));
        assertEquals(asList("pw2"), typed(pass));
        assertNull(service.accountsView);
        AppTestSupport.idle();
        assertFalse(list.isAttachedToWindow());

        // The browser reports the filled texts; a tap into the password field is not the sign-in.
        event(CHROME, TYPE_VIEW_TEXT_CHANGED, login, "bob");
        event(CHROME, TYPE_VIEW_TEXT_CHANGED, pass, "pw2");
        event(CHROME, TYPE_VIEW_CLICKED, pass, null);
        event(CHROME, TYPE_VIEW_TEXT_CHANGED, pass, "pw3");
        event(CHROME, TYPE_VIEW_CLICKED, button, null);
        event(CHROME, TYPE_VIEW_FOCUSED, login, null);
        AppTestSupport.idle();
        service.accountsView.getChildAt(1).performClick();
        assertEquals(asList("pw2", "pw3"), typed(pass));
    }

    @Test
    public void accountDeletedInAccountsTabIsNoLongerFilledAndOtherAppsAreLeftAlone() {
        signIn("ann", "pw1");
        signIn("bob", "pw2");
        ApplicationActivity activity = openAccountsTab();
        AccountsFragment tab = (AccountsFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        tab.onItemSelected(1, URL, "ann", "ann", "pw1", "true", 0, 0);
        event("com.example.notes", TYPE_WINDOW_CONTENT_CHANGED, null, null);
        assertTrue(typed(login).isEmpty());
        event(CHROME, TYPE_WINDOW_CONTENT_CHANGED, null, null);
        assertEquals(asList("bob"), typed(login));
        assertEquals(asList("pw2"), typed(pass));
    }
}

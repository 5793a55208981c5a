/*
 * Robolectric tests that drive MainActivity through its visible widgets against a local
 * BackendServer, covering login, the account screen, creating and importing a wallet, mnemonic
 * verification, binding, cloud backup and device transfer. Each test builds the activity with
 * start() or logIn(), finds fields by hint and buttons by label, and after every click or
 * biometric success calls settle() so that queued and background work finish before assertions
 * read the screen. The first TextView found in the layout is treated as the status message. Stored
 * results are checked through fresh AndroidSessionStore and AndroidWalletVault instances on the
 * same Application, which read what the activity wrote.
 */
package com.melroro.socialtrc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melroro.socialtrc20.network.SocialApiClient;
import com.melroro.socialtrc20.session.AndroidSessionStore;
import com.melroro.socialtrc20.wallet.AndroidWalletVault;
import com.melroro.socialtrc20.wallet.TronWalletEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import standin.AndroidKeyStoreProvider;
import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String PHONE = "13800000000";
    static final String PASSWORD = "secret-1";
    static final String MNEMONIC = "abandon abandon abandon abandon abandon abandon abandon"
            + " abandon abandon abandon abandon about";
    static final String ADDRESS = "TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH";
    /**
     * Matches a line made of exactly twelve lowercase words joined by single spaces. On MNEMONIC,
     * eleven "abandon " groups fill the repeat and "about" ends the line; a line of eleven words,
     * or one with a capital letter, does not match.
     */
    static final Pattern SHOWN_WORDS = Pattern.compile("(?m)^([a-z]+ ){11}[a-z]+$");

    Application app;
    BackendServer backend;
    /**
     * Replaced by every start(), so the helpers below always look at the most recently built
     * activity.
     */
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        backend = BackendServer.start();
        backend.addAccount(PHONE, PASSWORD, "小明");
        // Set before start() builds the activity and cleared in tearDown, so each test talks only
        // to its own backend.
        System.setProperty("socialtrc20.api_base_url", backend.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Each test starts with a secure lock screen and usable biometrics; the insecure-device
        // test overrides this before logging in.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class)))
                .setCanAuthenticate(true);
    }

    @After
    public void tearDown() {
        System.clearProperty("socialtrc20.api_base_url");
        backend.close();
    }

    // ---- driving the screen as a user would ----

    void start() {
        // setup() takes the activity through create, start and resume; settle() then lets the
        // first screen finish any loading.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /** Runs the main looper until the background work and its result are done. */
    void settle() {
        // Polls for up to 30 seconds. Each round runs every task queued on the main looper and
        // returns once the status text is no longer the busy text. Otherwise it sleeps 5 ms so
        // background threads can post their result.
        long end = System.currentTimeMillis() + 30_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (!message().equals("请稍候…")) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        } while (System.currentTimeMillis() < end);
        // Reaching the deadline while still busy fails the test, rather than letting assertions
        // read a half-finished screen.
        fail("still busy");
    }

    List<TextView> views() {
        List<TextView> found = new ArrayList<>();
        // Searches only the activity's content view, so window decoration widgets are never
        // included.
        collect(activity.findViewById(android.R.id.content), found);
        return found;
    }

    /**
     * Walks depth-first, parent before children and children in index order. Buttons and EditTexts
     * are TextViews, so they are collected too.
     */
    private static void collect(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), found);
            }
        }
    }

    /**
     * Relies on the layout placing the status line first in that traversal order; with no TextView
     * at all, get(0) throws.
     */
    String message() {
        return views().get(0).getText().toString();
    }

    String screen() {
        StringBuilder text = new StringBuilder();
        // Writes one line per widget, so an assertion spanning several lines, such as the account
        // summary, matches consecutive widgets or a widget whose own text holds line breaks.
        for (TextView view : views()) text.append(view.getText()).append('\n');
        return text.toString();
    }

    void type(String hint, String text) {
        for (TextView view : views()) {
            // Fields are found by exact hint and the first match wins; a field without a hint
            // compares as the text "null".
            if (view instanceof EditText && hint.equals(String.valueOf(view.getHint()))) {
                view.setText(text);
                return;
            }
        }
        fail("no field " + hint);
    }

    void click(String text) {
        for (TextView view : views()) {
            if (view instanceof Button && text.equals(view.getText().toString())) {
                view.performClick();
                // Every click waits for the work it started, so the next step sees its outcome.
                settle();
                return;
            }
        }
        fail("no button " + text);
    }

    void authenticate() {
        // Completes whichever biometric prompt is open. It must come after the click that opened
        // the prompt.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        settle();
    }

    void logIn() {
        start();
        type("手机号", PHONE);
        type("密码", PASSWORD);
        click("登录");
    }

    void importKnownWallet() {
        type("助记词（用空格分隔）", MNEMONIC);
        click("导入钱包");
        authenticate();
        // Leaves the account password filled in, so a following bind click can go straight to
        // authentication.
        type("账户密码（用于授权）", PASSWORD);
    }

    AndroidWalletVault vault() {
        // A new vault on the same Application reads what the activity stored, without touching the
        // activity's own objects.
        return new AndroidWalletVault(app, new TronWalletEngine());
    }

    // ---- session and wallet ----

    @Test
    public void startShowsLoginOrTheStoredAccountAndDropsARefusedSession() throws Exception {
        start();
        assertTrue(screen().contains("登录 Social TRC20"));
        // A token obtained straight from the backend and saved makes the next start open the
        // account screen without typing anything.
        String token = new SocialApiClient(backend.baseUrl()).login(PHONE, PASSWORD.toCharArray());
        new AndroidSessionStore(app).save(token);
        start();
        assertTrue(screen().contains("小明（13800000000）"));
        // Ending the session on the server leaves the token stored locally. The next start must
        // discover the refusal, show login and delete the token.
        new SocialApiClient(backend.baseUrl()).logout(token);
        start();
        assertTrue(screen().contains("登录 Social TRC20"));
        assertFalse(new AndroidSessionStore(app).hasSession());
        new AndroidSessionStore(app).save(token);
        // Overwriting the stored nonce leaves a token that can no longer be read back; start must
        // treat that like a missing session and clear it.
        app.getSharedPreferences("protected_session_v1", 0).edit().putString("nonce", "AAAA").commit();
        start();
        assertTrue(screen().contains("登录 Social TRC20"));
        assertFalse(new AndroidSessionStore(app).hasSession());
    }

    @Test
    public void logInNeedsBothFieldsAndTheRightPassword() throws Exception {
        start();
        type("手机号", PHONE);
        // Only the phone is filled, so the missing-field message is expected.
        click("登录");
        assertEquals("请输入手机号和密码", message());
        type("密码", "wrong");
        click("登录");
        // A server refusal is shown as the failure prefix followed by the server's error code, and
        // no session is stored.
        assertEquals("操作失败：invalid_credentials", message());
        assertFalse(new AndroidSessionStore(app).hasSession());
        type("密码", PASSWORD);
        click("登录");
        assertEquals("登录成功", message());
        assertTrue(new AndroidSessionStore(app).hasSession());
    }

    @Test
    public void accountScreenShowsProfileServerStatusAndLocalWallet() {
        logIn();
        String shown = screen();
        // The summary lines must appear adjacent and in this order. A new account has no bound
        // wallet, no verified mnemonic and no backup.
        assertTrue(shown, shown.contains("小明（13800000000）\n网络：tron-nile\n绑定钱包：未绑定\n"
                + "助记词已验证：否\n云备份：无"));
        assertTrue(shown.contains("本机尚无钱包"));
        importKnownWallet();
        assertTrue(screen().contains("本机钱包：" + ADDRESS));
    }

    @Test
    public void logOutEndsTheSessionAndARefusedSessionDoesToo() throws Exception {
        logIn();
        click("退出登录");
        assertEquals("已退出登录", message());
        assertTrue(screen().contains("登录 Social TRC20"));
        assertFalse(new AndroidSessionStore(app).hasSession());
        logIn();
        // The session is ended behind the app's back. The logout click then gets a refusal, and
        // the app must still clear the stored token and show the expired-session message.
        new SocialApiClient(backend.baseUrl()).logout(new AndroidSessionStore(app).load());
        click("退出登录");
        assertEquals("登录已失效，请重新登录", message());
        assertFalse(new AndroidSessionStore(app).hasSession());
    }

    @Test
    public void insecureDeviceShowsWhyAndRefusesWalletActions() {
        // Set before logIn, so the account screen is built already knowing the device has no lock
        // screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        logIn();
        assertTrue(screen().contains("请先在系统设置中启用锁屏密码"));
        click("创建钱包");
        assertEquals("请先在系统设置中启用锁屏密码", message());
        // The wallet action stops before any biometric prompt opens, and nothing is stored.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(vault().hasWallet());
    }

    @Test
    public void createdWalletIsSavedAfterAuthenticationAndItsWordsShownOnce() throws Exception {
        logIn();
        click("创建钱包");
        // An authentication that ends in an error must leave no wallet saved; the second click
        // starts a new prompt.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "too many attempts");
        settle();
        assertFalse(vault().hasWallet());
        click("创建钱包");
        authenticate();
        // The words are read off the screen and restored independently, which ties the saved
        // wallet to the mnemonic that was shown.
        Matcher words = SHOWN_WORDS.matcher(screen());
        assertTrue(words.find());
        assertEquals(new TronWalletEngine().restore(words.group().toCharArray()).address(),
                vault().publicAddress());
        click("验证助记词");
        // Once verification is started, no widget shows a twelve-word line any more.
        assertFalse(SHOWN_WORDS.matcher(screen()).find());
    }

    @Test
    public void importTakesValidWordsOnly() {
        logIn();
        // Gives twelve valid words whose checksum no longer fits. The engine's message is shown
        // and the vault stays empty.
        type("助记词（用空格分隔）", MNEMONIC.replace("about", "abandon"));
        click("导入钱包");
        authenticate();
        assertEquals("操作失败：助记词的单词或校验和不正确", message());
        assertFalse(vault().hasWallet());
        importKnownWallet();
        assertEquals(ADDRESS, vault().publicAddress());
    }

    @Test
    public void verificationAsksTwoWordsAndTellsTheServerOnAMatch() {
        logIn();
        importKnownWallet();
        click("验证助记词");
        authenticate();
        // The two positions asked for are 1-based, hence the minus one when picking from the split
        // mnemonic.
        Matcher asked = Pattern.compile("请输入第 (\\d+) 个和第 (\\d+) 个单词").matcher(screen());
        assertTrue(asked.find());
        String[] words = MNEMONIC.split(" ");
        type("第一个单词", "zoo");
        type("第二个单词", words[Integer.parseInt(asked.group(2)) - 1]);
        click("提交单词");
        assertEquals("单词不正确，请再试一次", message());
        // Only the first field is retyped; the second keeps its correct word from before. The
        // upper-case answer must still be accepted, so the comparison ignores case.
        type("第一个单词", words[Integer.parseInt(asked.group(1)) - 1].toUpperCase());
        click("提交单词");
        assertEquals("助记词已验证", message());
        assertTrue(screen().contains("助记词已验证：是"));
    }

    @Test
    public void bindingSignsTheChallengeAndNeedsTheAccountPassword() {
        logIn();
        importKnownWallet();
        // A wrong account password is refused by the server only after the biometric step, so
        // authenticate() is still needed before the error shows.
        type("账户密码（用于授权）", "wrong");
        click("绑定钱包到账户");
        authenticate();
        assertEquals("操作失败：invalid_password", message());
        type("账户密码（用于授权）", PASSWORD);
        click("绑定钱包到账户");
        authenticate();
        assertEquals("钱包已绑定到账户", message());
        assertTrue(screen().contains("绑定钱包：" + ADDRESS));
    }

    // ---- backup and device transfer ----

    void wipeLocalWallet() {
        app.getSharedPreferences("protected_wallet_v1", 0).edit().clear().commit();
    }

    @Test
    public void cloudBackupUploadsAndRestoresOnlyWithItsPassword() {
        logIn();
        importKnownWallet();
        type("备份密码", "backup-1");
        click("云备份");
        authenticate();
        assertEquals("钱包已备份到云端", message());
        assertTrue(screen().contains("云备份：已备份 20"));
        wipeLocalWallet();
        type("备份密码", "backup-2");
        click("从云备份恢复");
        authenticate();
        assertEquals("备份密码不正确", message());
        assertFalse(vault().hasWallet());
        type("备份密码", "backup-1");
        click("从云备份恢复");
        authenticate();
        assertEquals("钱包已从云备份恢复", message());
        assertEquals(ADDRESS, vault().publicAddress());
    }

    @Test
    public void walletMovesToAnotherDeviceOfTheSameAccount() {
        logIn();
        importKnownWallet();
        // Binding comes first; the transfer runs with the wallet bound to this account.
        click("绑定钱包到账户");
        authenticate();
        // One activity plays both devices: it starts receiving, sends the wallet, then has its
        // local wallet wiped before it completes the receive.
        click("接收钱包（新设备）");
        Matcher code = Pattern.compile("配对码：(\\S+)").matcher(screen());
        assertTrue(code.find());
        // Completing before anything was sent is refused by the server.
        click("完成接收");
        authenticate();
        assertEquals("操作失败：device_transfer_not_ready", message());
        // No authenticate() follows this click: the format error appears straight after it.
        type("配对码", "not-a-pairing-code");
        click("发送钱包（旧设备）");
        assertEquals("配对码格式不正确", message());
        type("配对码", code.group(1));
        click("发送钱包（旧设备）");
        authenticate();
        assertEquals("钱包已发送，请在新设备上完成接收", message());
        // Wiping the local wallet makes the final receive the only source of the address checked
        // below.
        wipeLocalWallet();
        click("完成接收");
        authenticate();
        assertEquals("已从旧设备接收钱包", message());
        assertEquals(ADDRESS, vault().publicAddress());
    }
}

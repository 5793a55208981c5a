/*
 * Builds the whole interface in code inside one scrolling column, restores a stored session or
 * shows a login form, and sends each account and wallet action through two helpers.
 * withAuthentication runs its step only after a biometric or device-credential prompt succeeds.
 * background runs network, vault and crypto work on the worker thread and posts the Runnable it
 * returns to the UI thread. Screen state (profile, status, challenge, recipient, incomingTransfer,
 * shownMnemonic) is assigned only on the UI thread, in handlers or posted Runnables. token is also
 * written by the worker. Secret char and byte arrays are wiped in finally blocks once the worker
 * is done with them.
 */
package com.melroro.socialtrc20;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melroro.socialtrc20.network.ApiException;
import com.melroro.socialtrc20.network.SocialApiClient;
import com.melroro.socialtrc20.session.AndroidSessionStore;
import com.melroro.socialtrc20.wallet.AndroidWalletVault;
import com.melroro.socialtrc20.wallet.MnemonicWordVerification;
import com.melroro.socialtrc20.wallet.TronWalletEngine;
import com.melroro.socialtrc20.wallet.WalletBackupCrypto;
import com.melroro.socialtrc20.wallet.WalletDeviceTransfer;
import com.melroro.socialtrc20.wallet.WalletSecret;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.AEADBadTagException;

/**
 * The app's one screen: a login form, or the account with its wallet actions. Network, Keystore
 * and key-derivation work runs on one background thread; its result comes back to the UI thread.
 */
public final class MainActivity extends Activity {
    /**
     * Shown by background() as soon as work is queued, and cleared just before the result runs on
     * the UI thread.
     */
    private static final String BUSY = "请稍候…";

    /**
     * With a single thread, background tasks run strictly one after another in the order they were
     * queued, so two quick taps never run at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * One shared generator, passed to challenge creation, recipient key creation and transfer
     * encryption.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * These are created in onCreate only when the API is configured; otherwise they stay null and
     * no button is ever built that could reach them.
     */
    private SocialApiClient client;
    private AndroidSessionStore sessionStore;
    private TronWalletEngine engine;
    private AndroidWalletVault vault;
    private WalletDeviceTransfer deviceTransfer;
    private WalletBackupCrypto backupCrypto;

    /**
     * Volatile because the worker sets it after a login or a stored-session load, while the UI
     * thread reads it for later calls and in failed().
     */
    private volatile String token;
    /**
     * renderAccount dereferences profile and status, so the account screen may only appear after
     * loadAccount's result has set both.
     */
    private SocialApiClient.Profile profile;
    private SocialApiClient.WalletStatus status;
    /**
     * The exact array the mnemonic view displays, kept so hideMnemonic can zero it; it is null
     * whenever no words are on screen.
     */
    private char[] shownMnemonic;
    /**
     * The pending word check; it is replaced by startVerification and closed after a correct
     * answer.
     */
    private MnemonicWordVerification.Challenge challenge;
    /**
     * Kept until finishReceiving succeeds, so a claim that fails can be retried with the same
     * pairing code. incomingTransfer is the server record created with it.
     */
    private WalletDeviceTransfer.RecipientSession recipient;
    private SocialApiClient.DeviceTransfer incomingTransfer;

    private LinearLayout column;
    private TextView message;
    private TextView accountView;
    private TextView localWalletView;
    private TextView mnemonicView;
    private TextView challengeView;
    private TextView pairingView;
    private EditText accountPassword;
    private EditText mnemonicField;
    private EditText firstWord;
    private EditText secondWord;
    private EditText backupPassword;
    private EditText pairingCode;

    /** Background work that hands back what the UI thread does with its result. */
    private interface Work {
        /**
         * The returned Runnable is what the UI thread runs next. A thrown exception is turned into
         * a call to failed() instead.
         */
        Runnable run() throws Exception;
    }

    private interface BackupWork {
        /**
         * Both arrays belong to withBackupPasswords, which wipes them after run returns or throws.
         */
        Runnable run(char[] accountPassword, char[] backupPassword) throws Exception;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px of padding on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
        message = new TextView(this);
        message.setTextColor(getColor(R.color.primary));
        column.addView(message);
        // Without a configured API, the screen keeps only the message view and every collaborator
        // stays null.
        if (!BuildConfig.API_CONFIGURED) {
            show("服务器地址未配置，无法使用");
            return;
        }
        // A system property, when set, takes precedence over the base URL fixed at build time.
        client = new SocialApiClient(
                System.getProperty("socialtrc20.api_base_url", BuildConfig.API_BASE_URL));
        sessionStore = new AndroidSessionStore(this);
        engine = new TronWalletEngine();
        vault = new AndroidWalletVault(this, engine);
        deviceTransfer = new WalletDeviceTransfer(engine);
        backupCrypto = new WalletBackupCrypto(engine);
        // The startup decision runs on the worker because loadAccount makes network calls before
        // the screen can be chosen.
        background(() -> {
            String stored;
            try {
                stored = sessionStore.load();
            } catch (GeneralSecurityException unreadable) {
                // A stored session that no longer opens is dropped, like one the server refuses.
                sessionStore.clear();
                stored = null;
            }
            if (stored == null) return this::showLogin;
            token = stored;
            // An empty done text leaves the message line blank once the account appears.
            return loadAccount("");
        });
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops queued tasks that have not started and interrupts the one that is
        // running.
        executor.shutdownNow();
        forgetSecrets();
        super.onDestroy();
    }

    /** Wipes what the screen holds of the wallet: the shown words, a challenge, a recipient. */
    private void forgetSecrets() {
        hideMnemonic();
        if (challenge != null) challenge.close();
        if (recipient != null) recipient.close();
        // The fields are nulled after closing, so a later forgetSecrets call does not close the
        // same objects again.
        challenge = null;
        recipient = null;
    }

    // ---- screens ----

    private void showLogin() {
        // With token null, an unauthorized error from a new login attempt falls through in
        // failed() to the plain error message instead of looping back here.
        token = null;
        profile = null;
        status = null;
        forgetSecrets();
        // The single message view is re-added on every screen, so show() always writes to a
        // visible view.
        column.removeAllViews();
        column.addView(message);
        label("登录 " + getString(R.string.app_name));
        EditText phone = field("手机号", InputType.TYPE_CLASS_PHONE);
        EditText password = field("密码", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The phone and password fields are locals captured by the listener, because login is
        // their only reader.
        button("登录", view -> login(phone, password));
    }

    private void showAccount() {
        // The account screen is rebuilt from scratch each time, so its fields start empty.
        column.removeAllViews();
        column.addView(message);
        accountView = label("");
        localWalletView = label("");
        accountPassword = field("账户密码（用于授权）", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button("退出登录", view -> logout());
        button("创建钱包", view -> createWallet());
        mnemonicView = label("");
        mnemonicField = field("助记词（用空格分隔）", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button("导入钱包", view -> importWallet());
        button("验证助记词", view -> startVerification());
        challengeView = label("");
        firstWord = field("第一个单词", InputType.TYPE_CLASS_TEXT);
        secondWord = field("第二个单词", InputType.TYPE_CLASS_TEXT);
        button("提交单词", view -> submitWords());
        button("绑定钱包到账户", view -> bindWallet());
        backupPassword = field("备份密码", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button("云备份", view -> backUp());
        button("从云备份恢复", view -> restoreBackup());
        button("接收钱包（新设备）", view -> startReceiving());
        pairingView = label("");
        button("完成接收", view -> finishReceiving());
        pairingCode = field("配对码", InputType.TYPE_CLASS_TEXT);
        button("发送钱包（旧设备）", view -> sendWallet());
        renderAccount();
    }

    private void renderAccount() {
        // This first part shows the server's view of the account, built from status.
        accountView.setText(profile.displayName + "（" + profile.phone + "）\n"
                + "网络：" + status.network + "\n"
                + "绑定钱包：" + (status.walletBound ? status.address : "未绑定") + "\n"
                + "助记词已验证：" + (status.mnemonicVerified ? "是" : "否") + "\n"
                + "云备份：" + (status.cloudBackup ? "已备份 " + status.backupUpdatedAt : "无"));
        // Read on the UI thread. When the vault cannot be used, its reason is appended so the user
        // sees why wallet actions refuse.
        AndroidWalletVault.Availability availability = vault.availability();
        localWalletView.setText((vault.hasWallet()
                ? "本机钱包：" + vault.publicAddress()
                + (vault.isHardwareBacked() ? "（安全硬件保护）" : "")
                : "本机尚无钱包")
                + (availability.available ? "" : "\n" + availability.reason));
    }

    // ---- session ----

    private void login(EditText phoneField, EditText passwordField) {
        // The password is read as chars so it never becomes a String here. An empty phone or
        // password stops before any network call.
        String phone = phoneField.getText().toString().trim();
        char[] password = chars(passwordField);
        if (phone.isEmpty() || password.length == 0) {
            show("请输入手机号和密码");
            return;
        }
        background(() -> {
            try {
                String issued = client.login(phone, password);
                // The session is saved before token is set. If saving throws, token stays null and
                // failed() just shows the error.
                sessionStore.save(issued);
                token = issued;
                return loadAccount("登录成功");
            } finally {
                // client.login runs synchronously, so the password is zeroed only after login
                // returns or throws.
                Arrays.fill(password, '\0');
            }
        });
    }

    /** Reads the profile and the server's wallet status, then shows the account screen. */
    private Runnable loadAccount(String done) throws Exception {
        // If either call throws, no screen change happens and failed() runs. With a stale stored
        // token, an unauthorized answer clears the store and returns to login.
        SocialApiClient.Profile loaded = client.me(token);
        SocialApiClient.WalletStatus loadedStatus = client.walletStatus(token);
        return () -> {
            profile = loaded;
            status = loadedStatus;
            showAccount();
            show(done);
        };
    }

    /** Reads the server's wallet status again after a change. */
    private Runnable refreshed(String done) throws Exception {
        // Only the status is fetched again; the profile stays as it was loaded.
        SocialApiClient.WalletStatus loaded = client.walletStatus(token);
        return () -> {
            status = loaded;
            renderAccount();
            show(done);
        };
    }

    private void logout() {
        background(() -> {
            // If the logout call throws, the store is not cleared here and the account screen
            // stays, unless failed() sees an unauthorized answer and clears it.
            client.logout(token);
            sessionStore.clear();
            return () -> {
                showLogin();
                show("已退出登录");
            };
        });
    }

    // ---- wallet ----

    private void createWallet() {
        withAuthentication(() -> background(() -> {
            // try-with-resources closes the generated secret after it is saved and its words are
            // copied.
            try (WalletSecret wallet = engine.generate()) {
                vault.save(wallet);
                char[] mnemonic = wallet.copyMnemonic();
                return () -> {
                    // Any words from an earlier creation are wiped before the new array replaces
                    // shownMnemonic.
                    hideMnemonic();
                    // The view shows the array itself; hideMnemonic() wipes it.
                    shownMnemonic = mnemonic;
                    mnemonicView.setText(mnemonic, 0, mnemonic.length);
                    renderAccount();
                    show("钱包已创建。请抄写下方助记词，它只显示这一次");
                };
            }
        }));
    }

    private void importWallet() {
        withAuthentication(() -> {
            // The field is read on the UI thread after the prompt. The words are zeroed on the
            // worker whether restore succeeds or throws.
            char[] words = chars(mnemonicField);
            background(() -> {
                try (WalletSecret wallet = engine.restore(words)) {
                    vault.save(wallet);
                } finally {
                    Arrays.fill(words, '\0');
                }
                return () -> {
                    // The field is cleared only on success; after a failure the typed words remain
                    // in it.
                    mnemonicField.setText("");
                    renderAccount();
                    show("钱包已导入");
                };
            });
        });
    }

    private void startVerification() {
        // Words still on screen are wiped before the challenge is built, so they are not visible
        // while answering.
        hideMnemonic();
        withAuthentication(() -> background(() -> {
            MnemonicWordVerification.Challenge created;
            try (WalletSecret wallet = vault.load()) {
                char[] mnemonic = wallet.copyMnemonic();
                try {
                    created = MnemonicWordVerification.create(mnemonic, random);
                } finally {
                    // The mnemonic copy is zeroed as soon as create returns or throws, still
                    // inside the wallet's try block.
                    Arrays.fill(mnemonic, '\0');
                }
            }
            return () -> {
                // A challenge from an earlier tap is closed before being replaced.
                if (challenge != null) challenge.close();
                challenge = created;
                challengeView.setText("请输入第 " + created.firstPosition() + " 个和第 "
                        + created.secondPosition() + " 个单词");
            };
        }));
    }

    private void submitWords() {
        // The word comparison needs no prompt and no worker because it uses only the in-memory
        // challenge.
        if (challenge == null) {
            show("请先点击“验证助记词”");
            return;
        }
        char[] first = chars(firstWord);
        char[] second = chars(secondWord);
        boolean matches = challenge.matches(first, second);
        Arrays.fill(first, '\0');
        Arrays.fill(second, '\0');
        // A wrong answer keeps the challenge, so the user can retry the same two positions.
        if (!matches) {
            show("单词不正确，请再试一次");
            return;
        }
        // The challenge is closed before the server call, so if that call fails, verification must
        // be started again from the button.
        challenge.close();
        challenge = null;
        challengeView.setText("");
        firstWord.setText("");
        secondWord.setText("");
        char[] password = chars(accountPassword);
        background(() -> {
            try {
                // authorize runs first and its id is passed to markMnemonicVerified; the password
                // is wiped once both return or either throws.
                client.markMnemonicVerified(token,
                        client.authorize(token, password, "mnemonic_verification"));
            } finally {
                Arrays.fill(password, '\0');
            }
            return refreshed("助记词已验证");
        });
    }

    private void bindWallet() {
        withAuthentication(() -> {
            char[] password = chars(accountPassword);
            background(() -> {
                String authorizationId;
                try {
                    // The authorization is obtained and the password wiped before any vault load
                    // or signing.
                    authorizationId = client.authorize(token, password, "wallet_binding");
                } finally {
                    Arrays.fill(password, '\0');
                }
                // The server's message is requested for the local public address. Signing it with
                // that address's private key is what completeBinding submits.
                SocialApiClient.BindingChallenge binding =
                        client.beginBinding(token, vault.publicAddress());
                String signature;
                try (WalletSecret wallet = vault.load()) {
                    byte[] privateKey = wallet.copyPrivateKey();
                    try {
                        signature = TronWalletEngine.hex(engine.signMessage(
                                binding.message.getBytes(StandardCharsets.UTF_8), privateKey));
                    } finally {
                        // The private key copy is zeroed as soon as signing returns or throws,
                        // before the wallet closes.
                        Arrays.fill(privateKey, (byte) 0);
                    }
                }
                client.completeBinding(token, binding, authorizationId, signature);
                return refreshed("钱包已绑定到账户");
            });
        });
    }

    private void backUp() {
        withBackupPasswords((password, secret) -> {
            WalletBackupCrypto.EncryptedBackup backup;
            try (WalletSecret wallet = vault.load()) {
                // Encryption happens locally before any network call, so a wrong account password
                // only fails after the Argon2 derivation has run.
                backup = backupCrypto.encrypt(wallet, secret);
            }
            client.uploadBackup(token,
                    client.authorize(token, password, "wallet_backup"), backup);
            return refreshed("钱包已备份到云端");
        });
    }

    private void restoreBackup() {
        withBackupPasswords((password, secret) -> {
            // The authorization id is obtained before the download, and the ciphertext is fetched
            // with it.
            WalletBackupCrypto.EncryptedBackup backup = client.downloadBackup(token,
                    client.authorize(token, password, "wallet_backup_restore"));
            try (WalletSecret wallet = backupCrypto.decrypt(backup, secret)) {
                vault.save(wallet);
            } catch (AEADBadTagException wrongPassword) {
                return () -> show("备份密码不正确");
            }
            return () -> {
                renderAccount();
                show("钱包已从云备份恢复");
            };
        });
    }

    /**
     * Runs backup work after the user authenticates, with the account and backup passwords, and
     * wipes both afterwards.
     */
    private void withBackupPasswords(BackupWork work) {
        // Only the backup password is checked for emptiness here, on the UI thread before the
        // prompt; the account password is passed on as typed.
        if (backupPassword.length() == 0) {
            show("请输入备份密码");
            return;
        }
        withAuthentication(() -> {
            // Both fields are read after authentication succeeds. They are zeroed in the worker's
            // finally whether work.run returns or throws.
            char[] password = chars(accountPassword);
            char[] secret = chars(backupPassword);
            background(() -> {
                try {
                    return work.run(password, secret);
                } finally {
                    Arrays.fill(password, '\0');
                    Arrays.fill(secret, '\0');
                }
            });
        });
    }

    /** The new device: a recipient key and a pairing code for the old device to send to. */
    private void startReceiving() {
        // Only the availability check gates this step; no prompt is shown because the vault is not
        // touched until finishReceiving.
        if (!available()) return;
        char[] password = chars(accountPassword);
        background(() -> {
            // If registration throws, the catch closes the new session and rethrows it to
            // background(). On success, the UI Runnable takes ownership.
            WalletDeviceTransfer.RecipientSession created = deviceTransfer.createRecipient(random);
            SocialApiClient.DeviceTransfer transfer;
            try {
                transfer = client.createDeviceTransfer(token,
                        client.authorize(token, password, "device_transfer"), created);
            } catch (Exception error) {
                created.close();
                throw error;
            } finally {
                Arrays.fill(password, '\0');
            }
            return () -> {
                // A session from an earlier tap is closed, so only the newest pairing code can
                // complete a transfer.
                if (recipient != null) recipient.close();
                recipient = created;
                incomingTransfer = transfer;
                pairingView.setText("在旧设备上输入配对码：" + created.pairingCode());
            };
        });
    }

    /** A claim before the old device has sent fails and keeps the recipient for a later try. */
    private void finishReceiving() {
        if (recipient == null) {
            show("请先点击“接收钱包（新设备）”");
            return;
        }
        // The session and transfer are captured on the UI thread, so the worker uses this pair
        // even if a later startReceiving replaces the fields.
        WalletDeviceTransfer.RecipientSession session = recipient;
        SocialApiClient.DeviceTransfer transfer = incomingTransfer;
        withAuthentication(() -> background(() -> {
            byte[] claimToken = session.claimToken();
            // If the claim, decrypt or save throws, completeDeviceTransfer is skipped and
            // recipient stays set for another attempt. The resources close in reverse order,
            // wallet before claimed.
            try (SocialApiClient.ClaimedDeviceTransfer claimed =
                         client.claimDeviceTransfer(token, transfer.id, claimToken);
                 WalletSecret wallet = deviceTransfer.decrypt(session, claimed.transfer.id,
                         claimed.transfer.network, claimed.transfer.address, claimed.payload)) {
                vault.save(wallet);
                client.completeDeviceTransfer(token, transfer.id, claimToken);
            } finally {
                Arrays.fill(claimToken, (byte) 0);
            }
            return () -> {
                session.close();
                // The field is cleared only if no newer session replaced it meanwhile; this
                // session is closed either way.
                if (recipient == session) recipient = null;
                pairingView.setText("");
                renderAccount();
                show("已从旧设备接收钱包");
            };
        }));
    }

    /** The old device: the wallet, sealed to the key that the pairing code names. */
    private void sendWallet() {
        // The code is parsed on the UI thread before the prompt, so a malformed code fails without
        // one. The chars are zeroed in every case.
        char[] code = chars(pairingCode);
        WalletDeviceTransfer.TransferCode parsed;
        try {
            parsed = deviceTransfer.parseCode(code);
        } catch (IllegalArgumentException malformed) {
            show("配对码格式不正确");
            return;
        } finally {
            Arrays.fill(code, '\0');
        }
        withAuthentication(() -> {
            char[] password = chars(accountPassword);
            background(() -> {
                // parsed is adopted as a resource, so it closes after prepared and wallet once the
                // upload returns or fails.
                try (WalletDeviceTransfer.TransferCode transferCode = parsed;
                     SocialApiClient.PreparedDeviceTransfer prepared =
                             client.prepareDeviceTransfer(token, client.authorize(
                                     token, password, "device_transfer"), transferCode);
                     WalletSecret wallet = vault.load()) {
                    byte[] publicKey = prepared.recipientPublicKey();
                    byte[] fingerprint = prepared.recipientKeyFingerprint();
                    try (WalletDeviceTransfer.EncryptedPayload payload = deviceTransfer.encrypt(
                            wallet, prepared.id, prepared.network, prepared.address,
                            publicKey, fingerprint, random)) {
                        client.uploadDeviceTransfer(token, prepared, payload);
                    } finally {
                        // The recipient key and fingerprint copies are zeroed whether the upload
                        // succeeds or throws.
                        Arrays.fill(publicKey, (byte) 0);
                        Arrays.fill(fingerprint, (byte) 0);
                    }
                } finally {
                    Arrays.fill(password, '\0');
                }
                return () -> {
                    pairingCode.setText("");
                    show("钱包已发送，请在新设备上完成接收");
                };
            });
        });
    }

    // ---- plumbing ----

    /**
     * Refuses wallet actions on a device that can't gate the key; otherwise asks the user to
     * authenticate, which the vault key needs within 30 seconds before each save or load.
     */
    private void withAuthentication(Runnable afterSuccess) {
        if (!available()) return;
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(this)
                .setTitle("验证身份")
                .setSubtitle("使用本机钱包需要验证身份");
        // From API 30, device credentials may stand in for a strong biometric. Before that, the
        // prompt requires a negative button, here one that shows a cancel message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else {
            builder.setNegativeButton("取消", getMainExecutor(), (dialog, which) -> show("已取消"));
        }
        // Callbacks run on the main executor, so afterSuccess executes on the UI thread and may
        // read fields. A single failed attempt is not overridden and leaves the prompt up; only
        // errors are reported.
        builder.build().authenticate(new CancellationSignal(), getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult result) {
                        afterSuccess.run();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errorText) {
                        show("身份验证未通过：" + errorText);
                    }
                });
    }

    private boolean available() {
        AndroidWalletVault.Availability availability = vault.availability();
        // When the vault is unavailable, its reason is shown and the caller returns without
        // acting.
        if (!availability.available) show(availability.reason);
        return availability.available;
    }

    private void background(Work work) {
        show(BUSY);
        executor.execute(() -> {
            Runnable result;
            try {
                result = work.run();
            } catch (Exception error) {
                result = () -> failed(error);
            }
            Runnable done = result;
            runOnUiThread(() -> {
                // The busy text is cleared first, so any message the result shows replaces it.
                show("");
                done.run();
            });
        });
    }

    private void hideMnemonic() {
        // Nothing is wiped when no words are shown. Otherwise the view is cleared before the array
        // it displayed is zeroed.
        if (shownMnemonic == null) return;
        mnemonicView.setText("");
        Arrays.fill(shownMnemonic, '\0');
        shownMnemonic = null;
    }

    /**
     * A refused session ends it here too; any other failure, a refused login among them, shows
     * its code or message.
     */
    private void failed(Exception error) {
        // The token check means an unauthorized answer to the login call itself, made while token
        // is still null, falls through to the error message below.
        if (token != null && error instanceof ApiException
                && ((ApiException) error).isUnauthorized()) {
            sessionStore.clear();
            showLogin();
            show("登录已失效，请重新登录");
            return;
        }
        // An ApiException shows its error code; other exceptions show their message, or the class
        // name when it is null, for example IOException.
        String reason = error instanceof ApiException
                ? ((ApiException) error).errorCode() : error.getMessage();
        show("操作失败：" + (reason == null ? error.getClass().getSimpleName() : reason));
    }

    private void show(String text) {
        message.setText(text);
    }

    private static char[] chars(EditText field) {
        Editable text = field.getText();
        // Copies the text without creating a String; an empty field yields a zero-length array.
        char[] value = new char[text.length()];
        text.getChars(0, value.length, value, 0);
        return value;
    }

    /**
     * label, field and button each append to column, so the on-screen order is the order of calls
     * in showLogin and showAccount.
     */
    private TextView label(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        column.addView(view);
        return view;
    }

    private EditText field(String hint, int inputType) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setInputType(inputType);
        column.addView(view);
        return view;
    }

    private void button(String text, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(text);
        view.setOnClickListener(listener);
        column.addView(view);
    }
}

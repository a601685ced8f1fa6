package com.norvorix.ecg4gheart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.login.LoginActivity;
import com.norvorix.ecg4gheart.app.mine.MineFragment;
import com.norvorix.ecg4gheart.model.MineItem;
import com.norvorix.ecg4gheart.view.MyTabLayout;
import com.norvorix.ecg4gheart.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.yalantis.ucrop.UCropActivity;

import androidx.core.content.FileProvider;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import standin.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one API server stand-in for the whole run, the app pointed at it, and the
 * steps a user takes (start a screen, follow the screen it opens, type, tap, wait for answers).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static ApiServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void pointAppAtServer() {
        if (server == null) {
            server = ApiServer.start(0);
        }
        System.setProperty("ecg.server", "http://127.0.0.1:" + server.port() + "/");
        System.setProperty("ecg.server.test", "http://127.0.0.1:" + server.port() + "/");
        System.setProperty("ecg.weixin", "http://127.0.0.1:" + server.port());
    }

    /** After a failed test the next one (surefire's rerun of it too) starts on a fresh server, on the same port. */
    @Rule
    public final TestWatcher freshServerAfterFailure = new TestWatcher() {
        @Override
        protected void failed(Throwable e, Description description) {
            int port = server.port();
            server.stop();
            server = ApiServer.start(port);
        }
    };

    /** Destroys the screens a test opened and drops their event subscriptions. */
    @After
    public void closeScreens() throws Exception {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed by the app
            }
        }
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
        // FileProvider keeps the folders of the test that first shared a file: each test has new ones
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, null);
    }

    /** The screen that {@code from} started, brought up as Android would (a finished {@code from} is destroyed). */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = launch(type, intent);
        if (from.isFinishing()) {
            destroy(from);
        }
        return started;
    }

    private void destroy(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity && !activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * Signs a registered user (complete profile, name given) in through the login screen with an SMS
     * code, as a user does behind the signature check, and returns the home screen it opens.
     */
    protected MainActivity signIn(String phone, String name) {
        server.registerUser(phone, name, null);
        return logInWithCode(phone, MainActivity.class);
    }

    /** Opens the login screen and accepts the agreement sheet and the page's tick, as a user does first. */
    protected LoginActivity openLogin() {
        LoginActivity login = launch(LoginActivity.class);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((CheckBox) sheet.findViewById(R.id.checkbox)).setChecked(true);
        sheet.findViewById(R.id.btnAgree).performClick();
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        return login;
    }

    /** Logs in through the login screen with an SMS code and returns the screen that login opens. */
    protected <T extends Activity> T logInWithCode(String phone, Class<T> type) {
        LoginActivity login = openLogin();
        type(login, R.id.edTextPhone, phone);
        tap(login, R.id.btnCode);
        waitFor(() -> server.lastSmsCode(phone) != null);
        type(login, R.id.edTextCode, server.lastSmsCode(phone));
        tap(login, R.id.btnLogin);
        waitFor(login::isFinishing);
        return next(login, type);
    }

    /** The screen that {@code from} started for a result, brought up as Android would. */
    protected <T extends Activity> T nextForResult(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult request = takeStartedForResult(from);
        assertNotNull("no screen was started for a result", request);
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        return launch(type, request.intent);
    }

    private static ShadowActivity.IntentForResult takeStartedForResult(Activity from) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        if (request != null && shadowOf(from).peekNextStartedActivity() == request.intent) {
            shadowOf(from).getNextStartedActivity();
        }
        return request;
    }

    /** Hands the result of the finished {@code child} back to the screen that started it, as Android does. */
    protected void returnResult(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        destroy(child);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper (advancing its clock) until the condition holds; answers come from other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        RuntimeException last = null;
        while (true) {
            try {
                if (condition.getAsBoolean()) break;
            } catch (RuntimeException e) {
                last = e;   // what it reads may not be laid out yet (a list row after an answer)
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out", last);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the view showing {@code text} (or the clickable row holding it) in the latest dialog or sheet. */
    protected static void tapInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        View view = find(dialog.getWindow().getDecorView(),
                v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
        assertNotNull("no \"" + text + "\" in the dialog", view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first view of the given type in {@code view}'s tree, or null. */
    protected static <T extends View> T find(View view, Class<T> type) {
        return type.cast(find(view, type::isInstance));
    }

    /** The first view of the tree (depth first) that matches. */
    protected static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the Mine tab of the home screen and taps the grid item with that id (MineFragment.ITEM_*). */
    protected static MineFragment tapMineItem(MainActivity main, int itemId) {
        ((MyTabLayout) find(main.getWindow().getDecorView(), v -> v instanceof MyTabLayout)).getTabAt(3).select();
        ShadowLooper.idleMainLooper();
        MineFragment mine = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MineFragment) {
                mine = (MineFragment) fragment;
            }
        }
        assertNotNull("no Mine tab", mine);
        RecyclerView grid = mine.requireView().findViewById(R.id.recyclerView);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            Object item = ((BaseQuickAdapter<?, ?>) grid.getAdapter()).getItem(i);
            if (item instanceof MineItem && ((MineItem) item).id == itemId) {
                grid.scrollToPosition(i);
                ShadowLooper.idleMainLooper();
                grid.findViewHolderForAdapterPosition(i).itemView.performClick();
                ShadowLooper.idleMainLooper();
                return mine;
            }
        }
        throw new AssertionError("no Mine item " + itemId);
    }

    /**
     * The album or camera that {@code screen} opened answers with a photo, and uCrop's screen crops
     * it and hands the result back, as Android delivers the two results.
     */
    protected void answerPhoto(Activity screen) {
        ShadowActivity.IntentForResult request = takeStartedForResult(screen);
        assertNotNull("no album or camera was opened", request);
        Intent answer = null;
        try {
            BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            image.getGraphics().fillOval(100, 60, 300, 300);
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
                Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
                    ImageIO.write(image, "jpg", out);
                }
            } else {
                assertEquals(Intent.ACTION_PICK, request.intent.getAction());
                File photo = File.createTempFile("album", ".jpg");
                ImageIO.write(image, "jpg", photo);
                answer = new Intent().setData(Uri.fromFile(photo));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, answer);
        returnResult(nextForResult(screen, UCropActivity.class), screen);
    }

    /**
     * WeChat, after the user allowed the sign-in the app asked for, opens the app's callback screen
     * with the auth code, in the form the OpenSDK's handleIntent reads.
     */
    protected void weChatAnswers(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, Build.SDK_INT, "com.tencent.mm"));
        assertTrue(launch(WXEntryActivity.class, intent).isFinishing());
    }

    protected static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}

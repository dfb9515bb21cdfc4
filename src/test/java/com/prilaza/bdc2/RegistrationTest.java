/*
 * Robolectric tests that walk the device-registration screens as a user would, against a local
 * portal stub reached over real HTTP at HandlerApp.WEB_ADDRESS. Helpers first seed the portal
 * through its own JSON requests (captcha, login with a SHA-1 password hash, case creation,
 * unassigned modules). Screens then starts each activity the app asks for, and answer waits for
 * and presses dialog buttons. Some tests swap the service's or a screen's Handler for
 * Screens.recorder, which keeps each message's what and arg1 so the tests can assert what was
 * sent. setUp must start the portal before the phone and services, because the app talks to it as
 * soon as it starts.
 */
package com.prilaza.bdc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaza.object.BusinessUnit;
import com.prilaza.ui.HintEditView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import stubs.portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Both values are saved with the unassigned modules in saveUnassigned and typed into the phone
     * and code fields in deviceList, so the app's lookup finds exactly those modules.
     */
    private static final String PHONE = "0912345678";
    private static final String CODE = "A1B2";
    private HttpServer mPortal;
    private HandlerApp mApp;
    /**
     * Holds the controller of every screen started in a test, so tearDown can pause, stop and
     * destroy them all before the portal stops.
     */
    private final Screens mScreens = new Screens();

    @Before
    public void setUp() {
        mPortal = AppHost.startPortal();
        mApp = AppHost.preparePhone();
        AppHost.startRequestedServices();
        // Enables GPS with a last known fix so that screens needing a case location find one; a
        // test that needs GPS off switches the provider off after this runs.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.03);
        fix.setLongitude(121.56);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void tearDown() {
        mScreens.clearTask();
        mPortal.stop(0);
    }

    private LocationManager locationManager() {
        return (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
    }

    private static String text(Activity activity, int id) {
        // The value that a screen's field holds, read through HintEditView rather than the inner
        // text view.
        return ((HintEditView) activity.findViewById(id)).getEditText();
    }

    /** The user picks an entry of a HintEditView's drop-down list. */
    private static void pick(Activity activity, int id, String entry) {
        HintEditView field = activity.findViewById(id);
        AutoCompleteTextView input = field.findViewById(R.id.ACTView);
        ListView list = new ListView(activity);
        list.setAdapter(input.getAdapter());
        // The row index comes from the field's own hint list, so the position passed to the
        // listener matches the adapter that the list view wraps; the same number is passed as the
        // item id.
        int index = field.getHintList().indexOf(entry);
        input.getOnItemClickListener().onItemClick(list, null, index, index);
    }

    private static Dialog showing(String message) {
        // The match uses contains rather than equals, so a dialog whose text adds more, such as a
        // company name with its code, is still found by part of its message.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.MsgTView) != null
                && ((TextView) d.findViewById(R.id.MsgTView)).getText().toString().contains(message)).findFirst().orElse(null);
    }

    /** Waits for the dialog that shows this text and presses one of its buttons. */
    private static void answer(String message, int button) {
        assertTrue("no dialog: " + message, AppHost.runUntil(() -> showing(message) != null, 5000));
        showing(message).findViewById(button).performClick();
    }

    /**
     * Joins string resources in order, as the app builds a dialog text from a field's label
     * followed by the message, e.g. msg(R.string.id_text, R.string.dialog_msg_more_32).
     */
    private String msg(int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(mApp.getString(id));
        }
        return text.toString();
    }

    /** A JSON request to the portal, as the app's own screens post theirs. */
    private static JSONObject portal(String api, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(HandlerApp.WEB_ADDRESS + "/api/" + api).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Error status codes are read from the error stream, so a portal answer with a status of
        // 400 or above is still parsed as JSON.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A user's portal session (user_id, access_token), from the portal's own captcha and login requests. */
    private static JSONObject signInAtPortal(String user, String password) throws Exception {
        JSONObject captcha = portal("get_captcha_token", new JSONObject().put("cert_id", "YOUR_CERT_ID"));
        // Hex of the SHA-1 digest, zero-padded to 40 digits so that a digest starting with zero
        // bytes keeps its length, which BigInteger's own toString would drop.
        String hash = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8))));
        JSONObject session = portal("user_login", new JSONObject().put("cert_id", "YOUR_CERT_ID").put("user_name", user)
                .put("captcha_token", captcha.getString("captcha_token")).put("captcha_code", PortalStub.captchaCode()).put("hash_password", hash));
        // Keeps only the two fields so the session can be copied and extended into later request
        // bodies, as createCase does.
        return new JSONObject().put("user_id", session.getString("user_id")).put("access_token", session.getString("access_token"));
    }

    /** A case under the default sub-unit of the first account (business 1, sub-unit 2); returns its id. */
    private static int createCase(JSONObject session, String name) throws Exception {
        // The session is copied through its string form before fields are added, so the caller's
        // session object stays unchanged across several cases.
        return portal("create_case3", new JSONObject(session.toString()).put("sub_biz_id", 2).put("case_name", name)).getInt("case_id");
    }

    /** The modules saved unassigned under the case phone and code, as the new-module job saves them. */
    private static void saveUnassigned(String... idsAndNames) throws Exception {
        // Arguments come in id, name pairs; an odd count would read past the end of the array.
        JSONArray devices = new JSONArray();
        for (int i = 0; i < idsAndNames.length; i += 2) {
            devices.put(new JSONObject().put("device_id", idsAndNames[i]).put("device_name", idsAndNames[i + 1]));
        }
        // The coordinates are sent empty; only the phone and code tie these modules to the lookup
        // that deviceList does.
        portal("save_unassigned_device_list", new JSONObject().put("cert_id", "YOUR_CERT_ID").put("case_loc_id", CODE)
                .put("registration_phone", PHONE).put("case_longitude", "").put("case_latitude", "").put("device_list", devices));
    }

    /** Home tile "device registration" → case phone and code → the list of the unassigned devices. */
    private Activity deviceList(String... idsAndNames) throws Exception {
        saveUnassigned(idsAndNames);
        Activity logo = mScreens.start(LogoActivity.class, new Intent());
        ((GridView) logo.findViewById(R.id.FunctionGView)).performItemClick(null, 1, 1);
        Activity device = mScreens.waitForNext(logo);
        Screens.type(device, R.id.PhoneHEView, PHONE);
        Screens.type(device, R.id.CodeHEView, CODE);
        Screens.press(device, R.id.NextBtn);
        Activity list = mScreens.waitForNext(device);
        ListView rows = list.findViewById(R.id.RegisterListView);
        // Waits until the list shows one row per id and name pair; for example, six arguments give
        // three rows.
        assertTrue(AppHost.runUntil(() -> rows.getChildCount() == idsAndNames.length / 2, 5000));
        return list;
    }

    /** The captcha a screen shows once it has loaded and its wait overlay is gone. */
    private static String captchaShown(Activity screen) {
        // Waits for the wait overlay to go and for the captcha WebView to have loaded a page
        // before reading the code, so the code returned belongs to the captcha now shown.
        assertTrue(AppHost.runUntil(() -> screen.findViewById(R.id.WaitRLayout).getVisibility() == View.GONE
                && shadowOf((WebView) screen.findViewById(R.id.VerifyWView)).getLastLoadedUrl() != null, 5000));
        return PortalStub.captchaCode();
    }

    /** The devices' list → user ID (existing account) → password and captcha → "new case?" answered. */
    private Activity signInAndChoose(Activity list, String user, String password, int newCaseButton) {
        // From the device list to the user ID screen, then to LoginActivity, which only an ID the
        // portal already knows leads to.
        Screens.press(list, R.id.NextBtn);
        Activity userId = mScreens.waitForNext(list);
        Screens.type(userId, R.id.IDHEView, user);
        Screens.press(userId, R.id.NextBtn);
        Activity login = mScreens.waitForNext(userId);
        assertTrue(login instanceof LoginActivity);
        Screens.type(login, R.id.PasswordHEView, password);
        Screens.type(login, R.id.VerifyHEView, captchaShown(login));
        Screens.press(login, R.id.NextBtn);
        // The "new case?" dialog comes after login; the caller's button picks between an existing
        // case and a new one, and the screen it leads to is returned.
        answer(msg(R.string.dialog_msg_new_case), newCaseButton);
        return mScreens.waitForNext(login);
    }

    private static Map<String, String> devices(String... idsAndNames) {
        // Builds an id-to-name map to compare with what the portal stub holds for a case.
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < idsAndNames.length; i += 2) {
            out.put(idsAndNames[i], idsAndNames[i + 1]);
        }
        return out;
    }

    @Test
    public void newUserRegistersAccountBusinessAndCaseWithTheChosenDevices() throws Exception {
        // Three modules are listed: the third row's check box is cleared and the first device is
        // renamed, so only the first two, with the first under its new name, reach the new case.
        Activity list = deviceList("GUID-1", "Door 1", "GUID-2", "Door 2", "GUID-3", "Door 3");
        ListView rows = list.findViewById(R.id.RegisterListView);
        ((CheckBox) rows.getChildAt(2).findViewById(R.id.checkBox2)).performClick();
        rows.getChildAt(0).findViewById(R.id.edit_btn).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.NameEText)).setText("Front door");
        rename.findViewById(R.id.AcceptBtn).performClick();
        Screens.press(list, R.id.NextBtn);

        Activity userId = mScreens.waitForNext(list);
        ((AutoCompleteTextView) userId.findViewById(R.id.autoCompleteTextView)).setText("DSC001");
        Screens.type(userId, R.id.IDHEView, "carol");
        Screens.press(userId, R.id.NextBtn);
        // Confirms the company that the code typed into the auto-complete field names, before the
        // registration screen opens.
        answer("Demo Service Co(DSC001)", R.id.PositiveBtn);
        Activity register = mScreens.waitForNext(userId);
        String captcha = captchaShown(register);
        register.findViewById(R.id.CountryCodeHEView).findViewById(R.id.Btn).performClick();
        Activity country = mScreens.waitForNext(register);
        ((EditText) country.findViewById(R.id.inputSearch)).setText("Taiwan");
        ListView countries = country.findViewById(R.id.list_view);
        // The search must narrow the adapter to one country and show one row before that row can
        // be tapped.
        assertTrue(AppHost.runUntil(() -> countries.getAdapter().getCount() == 1 && countries.getChildCount() == 1, 5000));
        countries.performItemClick(countries.getChildAt(0), 0, 0);
        assertTrue(country.isFinishing());
        // Returning to the registration screen pauses and resumes it, as Android does; the chosen
        // country is expected in its field afterwards.
        mScreens.returnTo(register);
        assertEquals("Taiwan (+886)", text(register, R.id.CountryCodeHEView));

        Screens.type(register, R.id.EmailHEView, "carol@example.com");
        Screens.type(register, R.id.PasswordHEView, "pass1234");
        Screens.type(register, R.id.CheckHEView, "pass1234");
        Screens.type(register, R.id.VerifyHEView, captcha);
        Screens.type(register, R.id.BusinessHEView, "Carol Co");
        Screens.type(register, R.id.CaseHEView, "Home");
        Screens.type(register, R.id.PhoneHEView, "0223456789");
        Screens.type(register, R.id.AddressHEView, "1 Main Road");
        Screens.press(register, R.id.NextBtn);
        // After the account, business and case are made, the device dialog is closed and the app
        // goes back to the home screen.
        answer(msg(R.string.dialog_msg_device), R.id.NeutralBtn);
        assertTrue(mScreens.waitForNext(register) instanceof LogoActivity);
        assertEquals(devices("GUID-1", "Front door", "GUID-2", "Door 2"), PortalStub.caseDevices("Home"));
    }

    @Test
    public void existingUserAddsTheDevicesToACaseOfHisBusiness() throws Exception {
        PortalStub.addAccount("dave", "dave@example.com", "secret1", true);
        createCase(signInAtPortal("dave", "secret1"), "Shop");
        // The negative answer to "new case?" keeps the existing case, so the selection screen
        // loads dave's "Shop" case under the default sub-unit.
        Activity select = signInAndChoose(deviceList("GUID-7", "Gate"), "dave", "secret1", R.id.NegativeBtn);
        assertTrue(AppHost.runUntil(() -> "Shop".equals(text(select, R.id.CaseHEView)), 5000));
        assertEquals(mApp.getString(R.string.default_sub_business), text(select, R.id.SubUnitHEView));
        Screens.press(select, R.id.AddBtn);
        answer(msg(R.string.dialog_msg_device), R.id.NeutralBtn);
        assertEquals(devices("GUID-7", "Gate"), PortalStub.caseDevices("Shop"));
    }

    @Test
    public void existingUserCreatesANewCaseWithGpsOffAndAddsTheDevicesThere() throws Exception {
        // With GPS off, choosing a new case raises the GPS dialog, answered negatively, and the
        // case is still created.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        PortalStub.addAccount("frank", "frank@example.com", "secret1", true);
        Activity select = signInAndChoose(deviceList("GUID-8", "Garage door"), "frank", "secret1", R.id.PositiveBtn);
        answer(msg(R.string.dialog_msg_gps_case), R.id.NegativeBtn);
        // The test waits for the business field and for the wait overlay to go before typing, so
        // the fields are not overwritten by the screen's loading.
        assertTrue(AppHost.runUntil(() -> "frank Co".equals(text(select, R.id.BusinessHEView))
                && select.findViewById(R.id.WaitRLayout).getVisibility() == View.GONE, 5000));
        Screens.type(select, R.id.CaseHEView, "Garage");
        Screens.type(select, R.id.PhoneHEView, "0223456789");
        Screens.press(select, R.id.AddBtn);
        answer(msg(R.string.dialog_msg_device), R.id.NeutralBtn);
        assertEquals(devices("GUID-8", "Garage door"), PortalStub.caseDevices("Garage"));
    }

    @Test
    public void listsArePagedUntilTheLastRecord() throws Exception {
        PortalStub.addAccount("dave", "dave@example.com", "secret1", true);
        JSONObject session = signInAtPortal("dave", "secret1");
        // Two more cases than a page holds, so the case list needs more than one page to be
        // complete.
        for (int i = 1; i <= BDCService.LIST_PAGE_SIZE + 2; i++) {
            createCase(session, "Case " + i);
        }
        // Gives the app the session made at the portal, so its service requests run as this user.
        mApp.saveCommandID(session.getString("user_id"));
        mApp.saveCommandToken(session.getString("access_token"));
        List<int[]> screen = new ArrayList<>();
        mApp.setSelectGroupActivityHandler(Screens.recorder(screen));
        Handler service = mApp.getBDCServiceHandler();
        int[] what = {24, 25, 26};
        for (int i = 0; i < what.length; i++) {
            // A final copy of the expected count, for use in the lambda; each request must bring
            // exactly one more answer to the screen's Handler.
            int answers = i + 1;
            // The service messages 24, 25 and 26 are sent one at a time, each after the previous
            // answer arrived, and each answer's arg1 must be TYPE_GET.
            service.sendMessage(service.obtainMessage(what[i], 0, 0));
            assertTrue(AppHost.runUntil(() -> screen.size() == answers, 5000));
            assertEquals(SelectGroupActivity.TYPE_GET, screen.get(i)[1]);
        }
        // The first business's first sub-unit holds all the cases; index 11 holds the twelfth
        // created, so each page's cases are kept in creation order.
        List<BusinessUnit> cases = mApp.getBusinessList().get(0).getSubCase().get(0).getSubCase();
        assertEquals(BDCService.LIST_PAGE_SIZE + 2, cases.size());
        assertEquals("Case 12", cases.get(11).getName());
    }

    private static BusinessUnit unit(int id, String name, BusinessUnit... children) {
        BusinessUnit unit = new BusinessUnit();
        unit.setID(id);
        unit.setName(name);
        // Children are wrapped in a new ArrayList rather than kept in the fixed-size list that
        // Arrays.asList returns.
        unit.setSubCase(new ArrayList<>(Arrays.asList(children)));
        return unit;
    }

    /** SelectGroupActivity fed its lists, with what it sends to the service recorded. */
    private SelectGroupActivity selectGroup(boolean newCase, List<int[]> sent, BusinessUnit... subUnits) {
        // Requests from the screen go to the recorder and never reach the service, so the test
        // sees exactly what is sent.
        mApp.setBDCServiceHandler(Screens.recorder(sent));
        mApp.setBusinessList(new ArrayList<>(Arrays.asList(unit(1, "Biz", subUnits))));
        SelectGroupActivity select = mScreens.start(SelectGroupActivity.class, new Intent().putExtra("NewCase", newCase));
        Handler screen = mApp.getSelectGroupActivityHandler();
        // The screen is told that the business, sub-unit and case lists have arrived, in that
        // order, just as the service would answer them.
        for (int what : new int[]{SelectGroupActivity.MSG_UPDATE_BUSINESS, SelectGroupActivity.MSG_UPDATE_SUBUNIT, SelectGroupActivity.MSG_UPDATE_CASE}) {
            screen.sendMessage(screen.obtainMessage(what, SelectGroupActivity.TYPE_GET, 0));
        }
        // A condition that never holds keeps the main looper running for the full 200 ms, long
        // enough for the three messages to be handled.
        AppHost.runUntil(() -> false, 200);
        return select;
    }

    @Test
    public void subUnitAndCaseAreSentByTheirServerPositionsNotTheShownOnes() {
        List<int[]> sent = new ArrayList<>();
        // the default sub-unit is shown first under its label, and found by its server name
        SelectGroupActivity select = selectGroup(false, sent, unit(2, "b"),
                unit(3, "SET_DEFAULT_SUB_UNIT", unit(5, "z"), unit(6, "y")), unit(4, "a"));
        assertEquals(mApp.getString(R.string.default_sub_business), text(select, R.id.SubUnitHEView));
        assertEquals("z", text(select, R.id.CaseHEView));
        pick(select, R.id.CaseHEView, "y");
        Screens.press(select, R.id.AddBtn);
        AppHost.runUntil(() -> last(sent, 27) != null, 1000);
        // Picking y sends the default sub-unit's server position 1 with message 26 and y's
        // position 1 within it with message 27, not their shown positions.
        assertEquals(Arrays.asList("26:1", "27:1"), Arrays.asList(last(sent, 26), last(sent, 27)));

        // a new case goes under the sub-unit shown ("a", first of the sorted names), not the server's first
        sent.clear();
        // The names are shown sorted, so "a" comes first on screen but is at server position 1,
        // which is what message 29 must carry.
        SelectGroupActivity newCase = selectGroup(true, sent, unit(2, "b"), unit(4, "a"));
        assertEquals("a", text(newCase, R.id.SubUnitHEView));
        Screens.type(newCase, R.id.CaseHEView, "Office");
        Screens.press(newCase, R.id.AddBtn);
        AppHost.runUntil(() -> last(sent, 29) != null, 1000);
        assertEquals("29:1", last(sent, 29));

        // a maintenance answer to the business or the sub-unit request leaves the screen usable
        for (int what : new int[]{SelectGroupActivity.MSG_UPDATE_BUSINESS, SelectGroupActivity.MSG_UPDATE_SUBUNIT}) {
            // The overlay is shown first, so the check below proves that the maintenance answer
            // hides it.
            newCase.findViewById(R.id.WaitRLayout).setVisibility(View.VISIBLE);
            mApp.getSelectGroupActivityHandler().obtainMessage(what, SelectGroupActivity.TYPE_SERVER_MAINTENACE, 0).sendToTarget();
            AppHost.runUntil(() -> false, 100);
            assertEquals(View.GONE, newCase.findViewById(R.id.WaitRLayout).getVisibility());
        }
    }

    private static String last(List<int[]> sent, int what) {
        // The last message with this what wins, given as "what:arg1"; null when none was sent.
        String found = null;
        for (int[] message : sent) {
            if (message[0] == what) {
                found = message[0] + ":" + message[1];
            }
        }
        return found;
    }

    @Test
    public void registrationFieldsAreCheckedBeforeAnythingIsSent() {
        List<int[]> sent = new ArrayList<>();
        mApp.setBDCServiceHandler(Screens.recorder(sent));
        mApp.setADUserID("erin");
        Activity register = mScreens.start(RegisterActivity.class, new Intent());
        // Valid values for every field, so each entry below fails on its own field alone.
        int[] ids = {R.id.EmailHEView, R.id.PasswordHEView, R.id.CheckHEView, R.id.VerifyHEView, R.id.BusinessHEView, R.id.CaseHEView};
        String[] good = {"erin@example.com", "pw", "pw", "ABCDE", "Erin Co", "Home"};
        for (int i = 0; i < ids.length; i++) {
            Screens.type(register, ids[i], good[i]);
        }
        // One character over the 32-character limit; the address below is likewise one over its
        // 128-character limit.
        String long33 = "x".repeat(33);
        Object[][] bad = {
                {R.id.IDHEView, long33, msg(R.string.id_text, R.string.dialog_msg_more_32)},
                {R.id.IDHEView, "erin&co", msg(R.string.id_text, R.string.dialog_msg_special_word)},
                {R.id.EmailHEView, "erin.example.com", msg(R.string.dialog_msg_not_email)},
                {R.id.CheckHEView, "pw2", msg(R.string.dialog_msg_check_password)},
                {R.id.CaseHEView, long33, msg(R.string.case_text, R.string.dialog_msg_more_32)},
                {R.id.PhoneHEView, "+886223456789", msg(R.string.dialog_msg_not_phone)},
                {R.id.AddressHEView, "x".repeat(129), msg(R.string.address_text, R.string.dialog_msg_more_128)},
        };
        // Each bad value is typed, Next is pressed, the expected dialog is closed and the field's
        // earlier value is restored before the next entry.
        for (Object[] field : bad) {
            String before = text(register, (int) field[0]);
            Screens.type(register, (int) field[0], (String) field[1]);
            Screens.press(register, R.id.NextBtn);
            answer((String) field[2], R.id.NeutralBtn);
            Screens.type(register, (int) field[0], before);
        }
        // No registration message 28 was sent while any field was invalid.
        assertNull(last(sent, 28));
        // the ID typed after "user exists" is the one registered
        Screens.type(register, R.id.IDHEView, "erin2");
        Screens.press(register, R.id.NextBtn);
        AppHost.runUntil(() -> last(sent, 28) != null, 1000);
        assertEquals("28:0", last(sent, 28));
        assertEquals("erin2", mApp.getADUserID());
    }

    /** A new captcha, the code typed, Next, and the answer's dialog closed. */
    private void submit(Activity register, Supplier<String> code, String answer) {
        Screens.press(register, R.id.RecycleBtn);
        captchaShown(register);
        Screens.type(register, R.id.VerifyHEView, code.get());
        Screens.press(register, R.id.NextBtn);
        answer(answer, R.id.NeutralBtn);
    }

    @Test
    public void registrationAnswersUserExistsWrongCaptchaBusinessExistsAndDevicesAlreadyRegistered() throws Exception {
        PortalStub.addAccount("dave", "dave@example.com", "secret1", true);
        JSONObject session = signInAtPortal("dave", "secret1");
        int shop = createCase(session, "Shop");
        // GUID-1 already belongs to dave's "Shop" case, while the app is about to register both
        // GUID-1 and GUID-2.
        portal("add_device_list3", new JSONObject(session.toString()).put("case_id", shop)
                .put("device_list", new JSONArray().put(new JSONObject().put("device_id", "GUID-1").put("device_name", "Door 1"))));
        mApp.setmIDList(new ArrayList<>(Arrays.asList("GUID-1", "GUID-2")));
        mApp.setmNameList(new ArrayList<>(Arrays.asList("Door 1", "Door 2")));
        mApp.setADUserID("dave");
        Activity register = mScreens.start(RegisterActivity.class, new Intent());
        Screens.type(register, R.id.EmailHEView, "erin@example.com");
        Screens.type(register, R.id.PasswordHEView, "pass1234");
        Screens.type(register, R.id.CheckHEView, "pass1234");
        Screens.type(register, R.id.BusinessHEView, "dave Co");
        Screens.type(register, R.id.CaseHEView, "Home");
        captchaShown(register);
        // Each attempt fails on one rule in turn: the user ID taken, then the wrong captcha, then
        // the business name taken; each is corrected before the next attempt.
        submit(register, PortalStub::captchaCode, msg(R.string.dialog_msg_user_exist));
        Screens.type(register, R.id.IDHEView, "erin");
        submit(register, () -> "WRONG", msg(R.string.dialog_msg_verify_fail));
        submit(register, PortalStub::captchaCode, msg(R.string.dialog_msg_business_exist));
        Screens.type(register, R.id.BusinessHEView, "Erin Co");
        submit(register, PortalStub::captchaCode, msg(R.string.dialog_msg_device_add));
        // the account is made; the device of another case stays there, the new one is added
        assertEquals(devices("GUID-1", "Door 1"), PortalStub.caseDevices("Shop"));
        assertEquals(devices("GUID-2", "Door 2"), PortalStub.caseDevices("Home"));
    }

    @Test
    public void aRecycledDeviceRowChecksRenamesAndCopiesItsOwnDevice() throws Exception {
        Activity list = deviceList("GUID-1", "Door 1", "GUID-2", "Door 2");
        ListView rows = list.findViewById(R.id.RegisterListView);
        // the second row was bound last; the first row's button copies the first device
        rows.getChildAt(0).findViewById(R.id.copy_btn).performClick();
        assertEquals("GUID-1", ((ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        // the first row's view is bound again for the second device, as scrolling does
        View row = rows.getAdapter().getView(1, rows.getChildAt(0), rows);
        ((CheckBox) row.findViewById(R.id.checkBox2)).performClick();
        row.findViewById(R.id.edit_btn).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.NameEText)).setText("Back door");
        rename.findViewById(R.id.AcceptBtn).performClick();
        // The rename lands on the second device's entry, not on the first device whose view was
        // reused.
        assertEquals("Back door", mApp.RegisterModuleInfoList.get(1).getName());
        list.findViewById(R.id.NextBtn).performClick();
        // The check-box click on the rebound row cleared the second device, so only GUID-1 goes
        // on.
        assertEquals(Arrays.asList("GUID-1"), mApp.getmIDList());
    }
}

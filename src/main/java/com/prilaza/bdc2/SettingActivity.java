/*
 * Runs the settings screen: it wires buttons to other screens, keeps the door switch in step with
 * the shared application object, and runs a download speed test. The application object, cast to
 * HandlerApp, holds the door status and the language index, and it also holds this screen's
 * handler so that a language change elsewhere can recreate the screen. A click on the network
 * quality button shows a wait overlay and starts testDownloadTask, which reports progress to the
 * bar and label. If that download fails, PingServerTask pings two hosts to pick which message to
 * show. Every path ends with the overlay hidden and a single-button dialog.
 */
package com.prilaza.bdc2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prilaza.ui.ShowMessageDialog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class SettingActivity extends Activity {
    private static final String DEBUG_TITLE    = "(SettingActivity)";

    private Button mWebVideoBtn;
    private FrameLayout VideobtnFrameLayout;
    private ImageView mStatusImage;
    private int mSelectValue;
    private Switch mDoorSwitch;
    /**
     * Holds the switch state from the last change, which is also pushed to HandlerApp.
     */
    private boolean DoorCheck;
    private TextView mLanguageTextView;


    private Configuration config;
    private Resources resources;

    /**
     * Visible only while a test runs; onOptionsItemSelected reads its visibility to block up
     * navigation until the test ends.
     */
    private ConstraintLayout mWaitRLayout;
    private Button mNetworkqualityBtn;
    private ProgressBar progressBar;
    private TextView mPercentTView;
    private Button mLanguageBtn;
    private Button mWiFiRSSIBtn;

    private HandlerApp mHandlerApp;
    private SettingActivityHandler mSettingActivityHandler;


    // Handler message sent when the language changes
    public static final int MSG_LANGUAGE_CHANGED  = 1;

    /**
     * Shows a one-button result dialog. Only a callback value of 0 resets the label to 0% and the
     * bar to 0, so the next test starts from an empty bar.
     */
    private void showServerMessageDialog(String result) {
        ShowMessageDialog dialog = new ShowMessageDialog(SettingActivity.this, getResources().getString(R.string.DEI_BDC), result, getResources().getString(R.string.dialog_accept));
        dialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int value) {
                if(value == 0) {
                    mPercentTView.setText("0%");
                    progressBar.setProgress(0);
                }
            }
        });
        dialog.show();
    }


    /**
     * Holds the activity through a WeakReference, because the application object keeps this
     * handler and must not keep a destroyed activity alive.
     */
    private class SettingActivityHandler extends Handler {
        private WeakReference<SettingActivity> mOuter;

        SettingActivityHandler(SettingActivity activity) {
            mOuter = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingActivity activity = mOuter.get();
            // The activity has already been collected, so the message is dropped.
            if (activity == null) return;

            switch (msg.what) {
                case MSG_LANGUAGE_CHANGED :
                    // Recreating reinflates the views with resources in the newly selected locale.
                    activity.recreate();
                    break;

                default:
                    break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);


        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);


        resources=getApplication().getResources();
        config=resources.getConfiguration();

        // Throws ClassCastException unless the application class is HandlerApp.
        mHandlerApp = (HandlerApp)getApplicationContext();
        mSettingActivityHandler = new SettingActivityHandler(this);
        // Registers this screen for MSG_LANGUAGE_CHANGED; onDestroy unregisters it.
        mHandlerApp.setSettingActivityHandler(mSettingActivityHandler);

        setContentView(R.layout.activity_setting);

        mWaitRLayout = findViewById(R.id.WaitRLayout);
        progressBar = findViewById(R.id.ProgressBar);
        mPercentTView = findViewById(R.id.percentTView);

        mDoorSwitch = findViewById(R.id.DoorControl_switch);
        mLanguageTextView = findViewById(R.id.LanguageTextView);

        VideobtnFrameLayout = findViewById(R.id.frameLayout);
        VideobtnFrameLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, WebViewVideoActivity.class));
            }
        });

        mWebVideoBtn = findViewById(R.id.WebViewBtn);
        mWebVideoBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, WebViewVideoActivity.class));
            }
        });

        // The state is set before the listener is attached, so this first setChecked does not
        // write the status back to HandlerApp.
        mDoorSwitch.setChecked(mHandlerApp.getDoorEnableStatus());

        mDoorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DoorCheck = buttonView.isChecked();
                mHandlerApp.setDoorEnableStatus(DoorCheck);
            }
        });

        mLanguageBtn = findViewById(R.id.LanguageBtn);
        mLanguageBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, LanguageActivity.class);
                startActivity(intent);
            }
        });

        mNetworkqualityBtn = findViewById(R.id.NetworkQualityBtn);
        mNetworkqualityBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The overlay is shown before the task starts; testDownloadTask or PingServerTask
                // hides it when it finishes.
                mWaitRLayout.setVisibility(View.VISIBLE);
                // An AsyncTask instance can run only once, so each click creates a new one.
                new testDownloadTask().execute();
            }
        });

        mWiFiRSSIBtn = findViewById(R.id.WiFiRSSIBtn);
        mWiFiRSSIBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, CaseWifiSignalDetectionInfoActivity.class);
                startActivity(intent);
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Drops any pending recreate message and clears the application's reference, so no message
        // reaches this destroyed activity.
        mSettingActivityHandler.removeCallbacksAndMessages(null);
        mHandlerApp.setSettingActivityHandler(null);

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // While the overlay is visible the up press is consumed and ignored, so the screen
                // stays open until the test ends.
                if (mWaitRLayout.getVisibility() == View.GONE) {
                    finish();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Maps the language index 0 to 5 to a locale and a native-script label. The video frame is
     * shown only for index 1 or 2. Any other index leaves the label and the frame unchanged and
     * applies an empty Configuration.
     */
    @Override protected void onResume() {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();

        switch (mHandlerApp.getmLanguage()) {
            case 0:
                configuration.locale=Locale.ENGLISH;
                mLanguageTextView.setText("English");
                VideobtnFrameLayout.setVisibility(View.GONE);
                break;
            case 1:
                configuration.locale=Locale.TAIWAN;
                mLanguageTextView.setText("繁體中文");
                VideobtnFrameLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                configuration.locale=Locale.CHINA;
                mLanguageTextView.setText("简体中文");
                VideobtnFrameLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                configuration.locale=Locale.JAPAN;
                mLanguageTextView.setText("日本語");
                VideobtnFrameLayout.setVisibility(View.GONE);
                break;
            case 4: configuration.locale=Locale.GERMANY;
                mLanguageTextView.setText("Deutsch");
                VideobtnFrameLayout.setVisibility(View.GONE);
                break;
            case 5:
                configuration.locale = new Locale("es","ES");
                mLanguageTextView.setText("Español (España)");
                VideobtnFrameLayout.setVisibility(View.GONE);
                break;
        }
        // Applies the chosen locale to this activity's Resources before super.onResume runs.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        // Re-reads the shared status on every resume. If the value differs from the switch,
        // setChecked fires the listener, which writes that same value back.
        if(mHandlerApp.getDoorEnableStatus()) {
            mDoorSwitch.setChecked(true);
        } else {
            mDoorSwitch.setChecked(false);
        }

        super.onResume();
    }



    @Override
    protected void onStop() {
        // Saves mSelectValue in the private "GetmSelectValue" preferences file. commit writes
        // synchronously on the UI thread.
        SharedPreferences preferences = getSharedPreferences("GetmSelectValue", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("mSelectValue", mSelectValue);
        editor.commit();
        super.onStop();
    }


    /**
     * Downloads a fixed file from the host in HandlerApp.WEB_ADDRESS and returns the speed in KB/s
     * as text, or "timeout" or "fail".
     */
    class testDownloadTask extends AsyncTask<String, Integer, String> {

        HttpURLConnection connection = null;
        String result = "";

        @Override protected String doInBackground(String... params) {
            try {
                URL url = new URL(HandlerApp.WEB_ADDRESS);

                // Keeps the scheme, user info, host, port, query and fragment of WEB_ADDRESS and
                // replaces only the path.
                URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
                        url.getPort(), "/download/test.rar", url.getQuery(), url.getRef());
                connection = (HttpURLConnection) uri.toURL().openConnection();
                connection.setReadTimeout(12000); // 12000 milliseconds
                connection.setConnectTimeout(12000); // 12000 milliseconds

                // The timer starts before getResponseCode, so the measured time includes
                // connecting and waiting for the response.
                double st = System.currentTimeMillis();
                InputStream is;
                // On a non-200 status the error body is read in place of the file; the result is
                // then "fail", not a speed.
                if(connection.getResponseCode() != 200) {     // 連線成功為 200
                    is = connection.getErrorStream();
                } else {
                    is = connection.getInputStream();
                }

                BufferedInputStream in = new BufferedInputStream(is);

                // This is -1 when the server sends no length. Progress is then never published.
                int contentlength = connection.getContentLength();
                int count = 0;
                long sum = 0;
                byte[] data = new byte[8192];

                while((count = in.read(data)) != -1) {
                    sum += count;

                    if (contentlength > 0) {
                        // Example: sum 4,194,304 of contentlength 8,388,608 gives 419,430,400 /
                        // 8,388,608 = 50. sum is a long, so sum * 100 does not overflow.
                        int percentage = (int) ((sum * 100) / contentlength);
                        publishProgress(percentage);
                    }
                }

                in.close();


                // Milliseconds are converted to seconds as a double; for example, 2000 ms gives
                // 2.0.
                double estimatedTime = (System.currentTimeMillis() - st)/1000;
                String seconds = String.valueOf(estimatedTime);

                // KB/s from the bytes read. Example: 10,485,760 bytes in 2.0 s gives 5120.0 KB/s.
                String speed = String.valueOf((sum / 1024.0) / Double.parseDouble(seconds));

                result = connection.getResponseCode() == 200 ? speed : "fail";

            } catch (IOException e) {
                e.printStackTrace();
                // A connect or read timeout gives "timeout". Any other IOException gives "fail",
                // which starts the ping check.
                if(e instanceof SocketTimeoutException) {
                    result = "timeout";
                } else {
                    result = "fail";
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } finally {
                connection.disconnect();
                connection = null;
            }

            return result;
        }

        /**
         * Runs on the UI thread, so it may update the views directly; values[0] is the 0 to 100
         * percentage.
         */
        @Override protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mPercentTView.setText(values[0].toString() + "%");
            progressBar.setProgress(values[0]);
        }

        @Override
        public void onPostExecute(String result) {
            super.onPreExecute();
            // A failed download is followed by a ping test to tell a network outage from a server
            // problem.
            if (result.equals("fail")) {
                new PingServerTask().execute();
            } else {
                String progressInfo = null;

                if(result.equals("timeout")) {
                    mWaitRLayout.setVisibility(View.GONE);
                    String str = getResources().getString(R.string.dialog_network_poor);
                    // Keeps only the text before the first "(" of the poor-network message, which
                    // is shown without a speed.
                    progressInfo = str.substring(0, str.indexOf("("));
                } else {
                    // keep at most two decimal places
                    int end = Math.min(result.indexOf(".") + 3, result.length());
                    // Example: "5120.0" gives end = min(4 + 3, 6) = 6, so tmp is 5120.0.
                    // "123.4567" is cut to "123.45".
                    double tmp = Double.parseDouble(result.substring(0, end));
                    String calc = String.valueOf(tmp);

                    // At 512 KB/s or less the poor message is used. Above 512 the normal message
                    // shows KB/s, and above 1024 it shows MB/s with two decimals; for example,
                    // 5120 becomes "5.00 MB/s".
                    if(tmp > 512) {
                        if(tmp > 1024){

                            double down1MB = tmp / 1024;
                            String formatted = String.format(Locale.US, "%.2f", down1MB);

                            progressInfo = String.format(getResources().getString(R.string.dialog_network_normal),formatted + " MB/s");
                        }
                        else {
                            progressInfo = String.format(getResources().getString(R.string.dialog_network_normal),calc + " KB/s");
                        }
                    } else {
                        progressInfo = String.format(getResources().getString(R.string.dialog_network_poor),calc);
                    }
                    mWaitRLayout.setVisibility(View.GONE);
                }

                showServerMessageDialog(progressInfo);
            }
        }
    }


    /**
     * Checks general internet reachability after the download fails, so the dialog can say whether
     * the server or the network is at fault.
     */
    class PingServerTask extends AsyncTask<String, Integer, String> {

        boolean network;

        @Override
        protected String doInBackground(String... strServer) {
            boolean pingTest[] = new boolean[2];
            Process process = null;

            ArrayList<String> ping = new ArrayList<String>();
            ping.add(0, "www.microsoft.com");
            ping.add(1, "www.amazon.com");

            for(int j=0; j<ping.size(); j++) {
                try {
                    // Sends one ping with a one-second deadline. Error output is merged into the
                    // output stream so that one read loop sees both.
                    process = new ProcessBuilder()
                            .command("/system/bin/ping", "-c 1", "-w 1", ping.get(j))
                            .redirectErrorStream(true)
                            .start();

                    StringBuilder sb = new StringBuilder();
                    InputStream in = process.getInputStream();
                    OutputStream out= process.getOutputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(in, "utf-8");

                    // Reads byte by byte until the process closes its output. Each byte is cast to
                    // a char, so only ASCII output is kept exactly.
                    while (true) {
                        int c = in.read();
                        if (c != -1) {
                            sb.append((char)c);
                        } else {
                            break;
                        }
                    }
                    out.close();
                    in.close();
                    inputStreamReader.close();
                    process.destroy();

                    // A host counts as reachable only when the ping output contains one of these
                    // two resolved host names; the exit code is not checked.
                    if(sb.toString().contains("deploy.static.akamaitechnologies.com") || sb.toString().contains("r.cloudfront.net")) {
                        Log.d(DEBUG_TITLE, "Ping "+ sb.toString() + ping.get(j) + " Server ok");
                        pingTest[j] = true;

                    } else {
                        pingTest[j] = false;
                        Log.e(DEBUG_TITLE, "Ping "+ ping.get(j) + " Server fail");
                    }
                } catch(Exception e) {
                    Log.e(DEBUG_TITLE, "Ping "+ ping.get(j) + " Server fail exception");
                    pingTest[j] = false;
                    e.printStackTrace();
                } finally {
                    // Destroys the process even if reading threw, so no ping process is left
                    // running.
                    if (process != null) {
                        process.destroy();
                    }
                }
            }

            // One reachable host is enough to treat the device's network as working.
            if (pingTest[0] || pingTest[1]) {
                network = true;
            } else {
                network = false;
                Log.d(DEBUG_TITLE, "Ping Server Network error");
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPreExecute();
            // With a working network the failure is reported as server maintenance; otherwise the
            // general server-connection message is shown. Both branches hide the overlay first.
            if(network) {

                mWaitRLayout.setVisibility(View.GONE);
                showServerMessageDialog(getResources().getString(R.string.dialog_msg_server_under_maintenace));
            } else {
                mWaitRLayout.setVisibility(View.GONE);
                showServerMessageDialog(getResources().getString(R.string.dialog_msg_server));
                Log.d(DEBUG_TITLE, "Ping Server Network error");
            }
        }
    }
}

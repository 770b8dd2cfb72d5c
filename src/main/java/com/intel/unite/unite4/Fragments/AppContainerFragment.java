/*
 * Hosts a web app supplied by the hub inside a WebView and connects it to the live session in both
 * directions. prepApp loads the module's content in one of two ways: it fetches a URL on a
 * background thread, or it loads inline HTML as base64 data and registers jsInterface so the page
 * can call native methods for messaging, logging, session context, theme and file output. Native
 * events go the other way through triggerEvent, which turns an event name and optional JSON into a
 * guarded JavaScript call run on the UI thread. Both directions share loadedApp, appPrepped and
 * container, and fileIds holds the file handles that createFile issues and the other file calls
 * use. prepApp needs both the inflated view and a loaded module, so whichever of onCreateView and
 * loadApp runs second does the loading.
 */
package com.intel.unite.unite4.Fragments;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.intel.unite.R;
import com.intel.unite.unite4.ActiveSessionActivity;
import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Libs.ClientV4Service;
import com.intel.unite.unite4.Libs.Definitions.FileResult;
import com.intel.unite.unite4.Libs.Models.HubModule;
import com.intel.unite.unite4.Libs.Models.HubUser;
import com.intel.unite.unite4.Utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * fragmentView is not declared in this class, so it is inherited; showApp, hideApp, appOpen,
 * getVisibility and onDestroy dereference it, so they may only run after onCreateView has inflated
 * the layout.
 */
public class AppContainerFragment extends BaseFragment {
    private final static String TAG = "AppContainerFragment";
    /**
     * Set through setClientService; logMessage, logTelemetryEvent, getContextMessage and
     * getFileTransferConfiguration dereference it directly, so it must be set before the page can
     * call those bridge methods.
     */
    private ClientV4Service _clientService = null;
    /**
     * The module currently hosted; HtmlContentOrUrl selects the load path in prepApp, Id tags
     * outgoing messages and logs, and the bridge overwrites Name, ImageData and Number when the
     * page asks.
     */
    private HubModule loadedApp;
    /**
     * Set by prepApp once inline content is loaded and cleared by loadApp, unloadApp and
     * onDestroy; prepApp skips work while it is true and triggerEvent drops events while it is
     * false.
     */
    private boolean appPrepped = false;
    private WebView container = null;
    /**
     * Maps random UUID strings handed to the page to their FileData; createFile adds entries and
     * only a successful deleteFile removes them, so closed files keep valid handles.
     */
    private final HashMap<String, FileData> fileIds = new HashMap<>();
    /**
     * Polled by createFile's wait loop; requestPermission clears it, and
     * onRequestPermissionsResult or the pre-Android M path sets it again.
     */
    private boolean permissionCheckEnded = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Mirrors the close-button handler by restoring the tablet nav and the main behaviour, and
     * also destroys the WebView so a new view must be created before prepApp can run again.
     */
    @Override
    public void onDestroy() {
        // Captured before super.onDestroy and used afterwards; the cast requires the host activity
        // to be ActiveSessionActivity.
        ActiveSessionActivity context = (ActiveSessionActivity) getActivity();
        super.onDestroy();
        if (container != null) {
            container.destroy();
            container = null;
        }
        appPrepped = false;
        if (context.isTablet()) {
            context.showTabletNav();
        }
        context.enableMainBehavior();
        fragmentView.setVisibility(View.GONE);
    }

    public void setClientService(ClientV4Service service) {
        _clientService = service;
    }

    /**
     * Builds a script such as try{onLockSession("");}catch(error){console.error(error);} for null
     * data, or try{onMessage("{\"a\":1}");...} for data {"a":1}, so the page function always
     * receives the JSON as a string argument and any error it throws goes to the console.
     */
    private void triggerEvent(String event, JSONObject data) {
        // Events that arrive before a module is loaded and prepped are dropped, not queued.
        if (fragmentView == null || loadedApp == null || !appPrepped) {
            return;
        }
        String command = "try{" + event + "(\"";
        if (data != null) {
            command = command + data.toString().replace("\"", "\\\"");
        }

        final String finalCommand = command + "\");}catch(error){console.error(error);}";
        ActiveSessionActivity a = (ActiveSessionActivity) getActivity();

        // evaluateJavascript must run on the UI thread, and container is checked again inside
        // because onDestroy or unloadApp may have cleared it before the runnable executes.
        a.runOnUiThread(() -> {
            if (container != null) container.evaluateJavascript(finalCommand, null);
        });
    }

    /**
     * Maps the hub's user event names to page callback names and forwards the user JSON. Any other
     * event name leaves the name empty, so the script only evaluates a parenthesised string and
     * calls nothing.
     */
    public void onUserEvent(String event,
                            String newConnection) {
        if (event == null || newConnection == null) return;
        String eventToTrigger = "";
        switch (event) {
            case "userAdded":
                eventToTrigger = "onUserConnected";
                break;
            case "userRemoved":
                eventToTrigger = "onUserDisConnected";
                break;
            case "userChanged":
                eventToTrigger = "onUserInfoChanged";
                break;
            default:
                break;
        }

        // If the text is not a JSON object, jobj stays null and the callback still fires, with an
        // empty string.
        JSONObject jobj = null;
        try {
            jobj = new JSONObject(newConnection);
        } catch (JSONException e) {
            Log.e(TAG, "JSON parse exception: " + e.toString());
        }

        triggerEvent(eventToTrigger, jobj);

    }


    /**
     * Any status other than exactly "LOCKED" counts as an unlock; newStatus must be non-null,
     * because equals is called on it.
     */
    public void onLockEvent(String newStatus) {
        String eventToTrigger = newStatus.equals("LOCKED") ? "onLockSession" : "onUnLockSession";

        triggerEvent(eventToTrigger, null);
    }

    /**
     * Returns a fixed theme as a JSON object of ARGB hex colour strings plus font name and size,
     * served to the page by getTheme. If a put fails, the error is logged and the keys added so
     * far are returned.
     */
    private String getThemeJson() {
        JSONObject themeJSON = new JSONObject();

        try {
            themeJSON.put("UiPrimaryColor", "#FF0071C5");
            themeJSON.put("UiSecondaryColor", "#FF0060A7");
            themeJSON.put("TextPrimaryColor", "#FF0071C5");
            themeJSON.put("TextSecondaryColor", "#FF0060A7");

            themeJSON.put("White", "#FFFFFFFF");

            themeJSON.put("LightGray", "#FFBBBBBB");
            themeJSON.put("Black", "#FF000000");
            themeJSON.put("Yellow", "#FFFFFF01");
            themeJSON.put("WarmGray", "#FFF3F3F3");
            themeJSON.put("Orange", "#FFFC4C02");
            themeJSON.put("LightSkyBlue", "#FF95D6E9");
            themeJSON.put("MediumGray", "#FF808080");

            themeJSON.put("DarkBlue", "#FF0060A7");
            themeJSON.put("IntelBlue", "#FF0071C5");
            themeJSON.put("Blue", "#FF0071C5");
            themeJSON.put("DarkGray", "#FF252525");
            themeJSON.put("Gray", "#FF555555");

            themeJSON.put("Font", "IntelClear-Regular");
            themeJSON.put("FontSize", "12");
        } catch (Exception e) {
            Log.e(TAG, "Error writing theme data: " + e.toString());
        }

        return themeJSON.toString();
    }

    /**
     * Inflates the layout, wires the close button and keeps the view hidden until showApp. The
     * closing prepApp call does nothing if loadApp has not supplied a module yet.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setUp();

        fragmentView = inflater.inflate(R.layout.fragment_app_container, container, false);

        ActiveSessionActivity context = (ActiveSessionActivity) getActivity();
        ImageButton closeButton = (ImageButton) fragmentView.findViewById(R.id.close_button);
        if (closeButton != null) {
            // Closing restores the same activity UI that onDestroy restores, so the main screen
            // stays usable whichever path ends the app.
            closeButton.setOnClickListener(view -> {
                closeFragment();
                if (context.isTablet()) {
                    context.showTabletNav();
                }
                context.enableMainBehavior();
            });
        }
        fragmentView.setVisibility(View.GONE);
        this.container = (WebView) fragmentView.findViewById(R.id.app_container);
        // prepApp later replaces this client with a plain WebViewClient, so containerClass's error
        // logging applies only until a module is prepped.
        this.container.setWebViewClient(new containerClass());
        prepApp();

        return fragmentView;
    }

    /**
     * Wraps a binary hub payload as {"DataType": id, "Base64Data": text} and raises onMessage. For
     * example, commandId 5 with bytes 1, 2, 3 becomes {"DataType":5,"Base64Data":"AQID"}.
     */
    public void passMessage(int commandId, byte[] data) {
        JSONObject toSend = new JSONObject();
        try {
            toSend.put("DataType", commandId);

            // NO_WRAP keeps the base64 text on one line, so no newline ends up inside the
            // JavaScript string literal that triggerEvent builds.
            String stringData = Base64.encodeToString(data, Base64.NO_WRAP);
            toSend.put("Base64Data", stringData);
        } catch (Exception e) {
            Log.e(TAG, "JSON put exception: " + e.toString());
        }

        Log.d(TAG, "Sending " + toSend.toString() + " to app");
        triggerEvent("onMessage", toSend);


    }

    /**
     * Makes the container visible before raising showScreenSharingCallback; parameters that fail
     * to parse are logged and passed on as an empty string.
     */
    public void passScreenSharingInfo(String params) {
        showApp();
        JSONObject screenSharingInfo = null;

        try {
            screenSharingInfo = new JSONObject(params);
        } catch (JSONException e) {
            Log.e(TAG, "JSON parsing exception in pass screenshare sharing info: " + e.toString());
        }

        triggerEvent("showScreenSharingCallback", screenSharingInfo);
    }

    public void prepApp() {
        // Does nothing without an inflated view and a module, and runs only once per module until
        // appPrepped is cleared.
        if (fragmentView == null || loadedApp == null || appPrepped) {
            return;
        }

        container.getSettings().setJavaScriptEnabled(true);

        //allow remote web inspection of the container
        WebView.setWebContentsDebuggingEnabled(true);

        // Routes the page's console output to the error log with line and source, and returning
        // true marks each message as handled.
        container.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cmd) {
                Log.e("Container App ", cmd.message() + " -- From line "
                        + cmd.lineNumber() + " of "
                        + cmd.sourceId());
                return true;
            }
        });

        container.setWebViewClient(new WebViewClient());
        String content = loadedApp.HtmlContentOrUrl;

        // Any content beginning with "http", including https, is treated as an address and fetched
        // off the main thread by DownloadURLBasedPlugin.
        if (content.startsWith("http")) {
            DownloadURLBasedPlugin thread = new DownloadURLBasedPlugin();
            thread.setURL(content);
            thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (content.indexOf("var OSName = 'Unknown';") != -1) {
            // Drops carriage returns so Windows line endings become plain newlines before
            // encoding.
            content = content.replace("\r", "");

            // The bridge is registered only in this branch and is exposed to page scripts as
            // window.jsInterface.
            container.addJavascriptInterface(new jsInterface(), "jsInterface");
            // Passing base64 with the "base64" encoding stops characters such as '#' and '%' in
            // the HTML from being read as URL syntax by loadData.
            container.loadData(Base64.encodeToString((content).getBytes(), Base64.NO_PADDING),
                    "text/html", "base64");

            appPrepped = true;
        }
    }


    /**
     * showApp, appOpen, getVisibility and hideApp only read or toggle the root view's visibility;
     * hiding keeps the WebView and its page alive.
     */
    public void showApp() {
        fragmentView.setVisibility(View.VISIBLE);
    }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE report closed.
     */
    public boolean appOpen() {
        return fragmentView.getVisibility() == View.VISIBLE;
    }

    public boolean getAppPrepped() {
        return appPrepped;
    }

    public int getVisibility() {
        return fragmentView.getVisibility();
    }

    public void hideApp() {
        fragmentView.setVisibility(View.GONE);
    }

    /**
     * Drops the WebView reference without destroying it and clears the prepped flag, while
     * loadedApp is kept.
     */
    public void unloadApp() {
        container = null;
        appPrepped = false;
    }

    /**
     * Clearing the flag first lets prepApp reload for the new module; if the view is not inflated
     * yet, prepApp returns and onCreateView loads it later.
     */
    public void loadApp(HubModule app) {
        appPrepped = false;
        loadedApp = app;
        prepApp();
    }

    /**
     * Reads line by line and appends "\n" after every line, so "a\r\nb" becomes "a\nb\n"; closing
     * the reader also closes the given stream.
     */
    public static String convertStreamToString(java.io.InputStream is)
            throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder builder = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            builder.append(line).append("\n");
        }
        reader.close();
        return builder.toString();
    }

    /**
     * For request code 200, which requestPermission uses, any result that lists the storage
     * permission ends createFile's wait whether it was granted or denied. The outcome is judged
     * later from canWrite or the IOException message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200) {
            for (String permission : permissions) {
                if (permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    permissionCheckEnded = true;
                }
            }
        }
    }


    /**
     * Runs on AsyncTask's thread pool, reads the whole response body as text and hands it to the
     * WebView on the main thread.
     */
    private class DownloadURLBasedPlugin extends AsyncTask<Void, Void, Void> {
        String urlString;

        void setURL(String url) {
            urlString = url;
        }

        /**
         * Returns null in every case; failures are only logged, so the container stays blank if
         * the download fails.
         */
        @Override
        protected Void doInBackground(Void... arg0) {

            URL url = null;
            try {
                url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                StringBuilder b = new StringBuilder();

                try {
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // readLine strips line terminators and none are added back, so a body of
                        // "a\nb" is loaded as "ab".
                        b.append(line);
                    }
                    bufferedReader.close();

                    final String finalB = b.toString();
                    Runnable runUiThread = () -> container.loadData(Base64.encodeToString((finalB).getBytes(), Base64.NO_PADDING),
                            "text/html", "base64");

                    // WebView calls must happen on the main thread, hence the Handler on the
                    // activity's main looper. If the fragment is detached, getActivity() is null
                    // and the inner catch logs the resulting exception.
                    Handler mainThread = new Handler(getActivity().getMainLooper());
                    mainThread.post(runUiThread);

                } catch (Exception e) {
                    Log.e(TAG, "Load urlstring exception: " + e.getMessage());
                    e.printStackTrace();
                }

            } catch (IOException e) {
                Log.e(TAG, "Failed to load URL " + urlString + ": " + e.getMessage());
            }

            return null;
        }

    }

    /**
     * Logs resource load errors at info level without changing what the WebView shows.
     */
    private class containerClass extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.i(TAG, "Error in container class: " + error.toString());
        }
    }

    class jsInterface {
        @JavascriptInterface
        public void sendMessage(String commandId, String data, String priority) {
            Log.d(TAG, "send message");
            JSONObject obj = new JSONObject();
            try {
                obj.put("commandId", Integer.parseInt(commandId));
                obj.put("data", new String(Base64.decode(data.getBytes(), Base64.DEFAULT)));
                obj.put("priority", priority);
                obj.put("sourceModuleId", CFCCommand.createProperUUID(loadedApp.Id));
                obj.put("targetModuleId", CFCCommand.createProperUUID(loadedApp.Id));
            } catch (JSONException e) {
                Log.e(TAG, "Error setting data in send message: " + e.toString());
            }

            getClientService().sendAppMessage(obj);
        }

        @JavascriptInterface
        public void updateToolMenu(String label, String iconData) {
            ActiveSessionActivity context = (ActiveSessionActivity) getActivity();

            loadedApp.Name = label;

            byte[] imgData = Base64.decode(iconData, Base64.DEFAULT);
            loadedApp.ImageData = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
            context.updateAppImage(loadedApp.Id);

            Log.d(TAG, "update tool menu");
        }

        @JavascriptInterface
        public void setNumberNotification(String count) {
            loadedApp.Number = Integer.parseInt(count);
            ActiveSessionActivity context = (ActiveSessionActivity) getActivity();
            context.updateAppNumber(loadedApp.Id);
            Log.d(TAG, "set number notification");

        }

        @JavascriptInterface
        public void logMessage(String message, String severity) {
            Log.d(TAG, "log message");
            // A missing severity, or the literal text "undefined", becomes "4" before the entry is
            // tagged with this module's id and submitted to the "main" log.
            if (severity == null || severity.equals("undefined")) {
                severity = "4";
            }
            try {
                JSONObject obj = new JSONObject();

                obj.put("event", "Plugin-defined");
                obj.put("severity", severity);
                obj.put("source", loadedApp.Id);
                obj.put("message", message);

                _clientService.submitLogEvent("main", obj);
            } catch (JSONException e) {
                Log.e(TAG, "Error loading log message: " + e.toString());
            }
        }

        @JavascriptInterface
        public void logTelemetryEvent(String event) {
            // The text must be a JSON object; if it is not, the parse throws, the error is logged
            // and nothing is submitted to the "app" log.
            Log.d(TAG, "log telemetry event");

            try {
                JSONObject obj = new JSONObject(event);

                _clientService.submitLogEvent("app", new JSONObject(event));
            } catch (JSONException e) {
                Log.e(TAG, "Error logging telemetry event: " + e.toString());
            }
        }

        @JavascriptInterface
        public void showScreenSharing(String params) {
            Log.d(TAG, "show screen sharing");
            ActiveSessionActivity context = (ActiveSessionActivity) getActivity();
            context.openAppShareScreen(loadedApp.Id);

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   getActivity().runOnUiThread(() -> closeFragment());
                               }
                           },
                    10L);
        }

        @JavascriptInterface
        public String getContextMessage(String promiseId) {
            Log.d(TAG, "get context");
            JSONObject newData = new JSONObject();
            try {
                newData.put("MyUserInfo", _clientService.getHubState().getCurrentUser().toJson());

                JSONArray userArray = new JSONArray();
                JSONArray hubArray = new JSONArray();

                for (HubUser user : _clientService.getHubState().getUsers()) {
                    if (user.IsHuman) {
                        userArray.put(user.toJson());
                    } else {
                        hubArray.put(user.toJson());
                    }
                }

                newData.put("Users", userArray);
                newData.put("Hubs", hubArray);
                newData.put("LockStatus", _clientService.getHubState().getLockStatus().ToInteger());
                // The moderation mode is sent as its enum ordinal, so reordering that enum's
                // constants changes the number the page receives.
                newData.put("ModerationMode", _clientService.getHubState().getModeratedMode().ordinal());

            } catch (JSONException e) {
                Log.e(TAG, "Error making context response: " + e.toString());
            }

            return newData.toString();
        }

        @JavascriptInterface
        public String getTheme(String promiseId) {
            Log.d(TAG, "get theme");
            return getThemeJson();
        }

        /**
         * Clears the flag before asking so that createFile waits for this request's callback. Code
         * 200 must match the check in onRequestPermissionsResult. Before Android M, permissions
         * are granted at install, so the wait ends at once.
         */
        private void requestPermission() {
            String[] permissions;

            permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
            permissionCheckEnded = false;

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions, 200);
            } else {
                // no runtime permission request before Android M
                permissionCheckEnded = true;
            }
        }

        /**
         * Canonical paths resolve ".." and symbolic links, so a name like "../a.txt" under
         * Downloads resolves outside it and fails. Requiring the trailing separator also rejects
         * the folder itself and a sibling such as Downloads2.
         */
        private boolean isInsideFolder(File folder, File file) throws IOException {
            String basePath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        }

        @JavascriptInterface
        public String createFile(String promiseId, String filename) {
            int prependedFileCount = 0;
            try {

                //Step 1 -- check if file exists, if it does then iterate the filename up until it no longer does
                File newFile;
                do {
                    if (prependedFileCount == 0)
                        newFile = new File(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
                    else {
                        // split takes a regex, hence the escaped dot; the last part is treated as
                        // the extension only when there are at least two parts.
                        String[] split = filename.split("\\.");
                        StringBuilder newFilename = new StringBuilder(split[0]);
                        for (int index = 1; index < split.length - 1; index++) {
                            newFilename.append(".");
                            newFilename.append(split[index]);
                        }
                        newFilename.append("-");
                        newFilename.append(prependedFileCount);
                        if (split.length > 1) {
                            newFilename.append(".");
                            newFilename.append(split[split.length - 1]);
                        }
                        newFile = new File(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), newFilename.toString());
                    }

                    prependedFileCount++;

                } while (newFile.exists());

                requestPermission();

                // Blocks this bridge thread, polling every 500 ms until the permission callback
                // sets the flag; an interrupt is logged and polling continues.
                while (!permissionCheckEnded) {

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Interrupted permissions request");
                    }
                }

                //Step 2 create the file if we can
                OutputStream stream = null;
                JSONObject retval = new JSONObject();

                try {
                    File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // Names containing path segments that resolve outside Downloads are reported
                    // as UNAUTHORIZED without creating anything.
                    boolean insideDownloads = isInsideFolder(downloadsFolder, newFile);

                    if (insideDownloads && !newFile.exists()) {
                        newFile.createNewFile();
                    }

                    // canWrite is false when createNewFile failed to produce the file, so that
                    // case also reports UNAUTHORIZED.
                    if (!insideDownloads || !newFile.canWrite()) {
                        retval.put("code", FileResult.UNAUTHORIZED);
                        retval.put("result", 0xFF);
                    } else {
                        // Success is reported as result 0 here, while writeToFile, closeFile,
                        // deleteFile and openFolder use 1.
                        retval.put("result", 0);
                        retval.put("code", FileResult.SUCCESS);
                        String fileId = UUID.randomUUID().toString();
                        // FileOutputStream truncates the new file, and the stream stays open in
                        // fileIds until closeFile. Name keeps the requested name, not the numbered
                        // one, and openFolder reads its extension from it.
                        stream = new FileOutputStream(newFile);
                        FileData data = new FileData();
                        data.File = newFile;
                        data.Stream = stream;
                        data.Name = filename;
                        fileIds.put(fileId, data);
                        retval.put("fileHandleId", fileId);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Unable to create new file");
                    // Only an IOException whose message is exactly "Permission denied" maps to
                    // UNAUTHORIZED; every other message maps to INTERNAL_ERROR.
                    if ("Permission denied".equals(e.getMessage())) {
                        retval.put("code", FileResult.UNAUTHORIZED);
                        retval.put("result", 0xFF);

                    } else {
                        retval.put("code", FileResult.INTERNAL_ERROR);
                        retval.put("result", 0xFF);
                    }
                }
                return retval.toString();
            } catch (JSONException e) {
                Log.e(TAG, "Failure converting JSON response when creating file " + filename);
            }
            // Reached only after a JSONException, so the page receives null in that case.
            return null;
        }

        @JavascriptInterface
        public String writeToFile(String promiseId, String fileHandleId, String base64String) {
            JSONObject returnVal = new JSONObject();
            FileResult result = FileResult.SUCCESS;

            try {
                if (!fileIds.containsKey(fileHandleId)) {
                    result = FileResult.INVALID_FILE_HANDLE_ID;
                }
                byte[] content = null;

                if (result == FileResult.SUCCESS) {
                    try {
                        // Base64.decode throws IllegalArgumentException on malformed input, which
                        // the broad catch turns into INVALID_BASE_64_STRING.
                        content = Base64.decode(base64String, Base64.NO_PADDING);
                    } catch (Exception e) {
                        result = FileResult.INVALID_BASE_64_STRING;
                    }
                }

                if (result == FileResult.SUCCESS) {
                    FileData data = fileIds.get(fileHandleId);
                    if (data.Stream == null) {
                        result = FileResult.INTERNAL_ERROR;
                    } else {
                        try {
                            data.Stream.write(content);
                        } catch (FileNotFoundException fnfe) {
                            result = FileResult.FILE_DOES_NOT_EXIST;
                        } catch (IOException ex) {
                            result = FileResult.INTERNAL_ERROR;
                        }
                    }
                }

                // Replies use result 1 for success and 0xFF, which is 255, for any failure, with
                // the specific reason in "code".
                returnVal.put("code", result);
                if (result != FileResult.SUCCESS) {
                    returnVal.put("result", 0xFF);
                } else {
                    returnVal.put("result", 1);
                }
                return returnVal.toString();
            } catch (JSONException e) {
                Log.e(TAG, "Failure converting JSON response when writing to file ID " + fileHandleId);
            }
            return null;
        }

        @JavascriptInterface
        public String closeFile(String promiseId, String fileHandleId) {
            JSONObject returnVal = new JSONObject();
            FileResult result = FileResult.SUCCESS;

            try {
                if (!fileIds.containsKey(fileHandleId)) {
                    result = FileResult.INVALID_FILE_HANDLE_ID;
                }

                if (result == FileResult.SUCCESS) {
                    try {
                        FileData data = fileIds.get(fileHandleId);
                        if (data.Stream != null) {
                            data.Stream.close();
                            data.Stream = null;
                        }
                    } catch (IOException e) {
                        result = FileResult.INTERNAL_ERROR;
                    }
                }

                returnVal.put("code", result);
                if (result != FileResult.SUCCESS) {
                    returnVal.put("result", 0xFF);
                } else {
                    returnVal.put("result", 1);
                }
                return returnVal.toString();
            } catch (JSONException e) {
                Log.e(TAG, "Failure converting JSON response when writing to file ID " + fileHandleId);
            }
            return null;
        }

        @JavascriptInterface
        public String deleteFile(String promiseId, String fileHandleId) {
            JSONObject returnVal = new JSONObject();
            FileResult result = FileResult.SUCCESS;

            try {
                if (!fileIds.containsKey(fileHandleId)) {
                    result = FileResult.INVALID_FILE_HANDLE_ID;
                }

                if (result == FileResult.SUCCESS) {
                    FileData data = fileIds.get(fileHandleId);
                    if (data.Stream != null) {
                        result = FileResult.INTERNAL_ERROR;
                    } else {
                        if (!data.File.delete()) {
                            result = FileResult.UNAUTHORIZED;
                        } else {
                            fileIds.remove(fileHandleId);
                        }
                    }
                }

                returnVal.put("code", result);
                if (result != FileResult.SUCCESS) {
                    returnVal.put("result", 0xFF);
                } else {
                    returnVal.put("result", 1);
                }
                return returnVal.toString();
            } catch (JSONException e) {
                Log.e(TAG, "Failure converting JSON response when deleting file ID " + fileHandleId);
            }
            return null;
        }

        @JavascriptInterface
        public String openFolder(String fileHandleId) {
            JSONObject returnVal = new JSONObject();
            FileResult result = FileResult.SUCCESS;

            try {
                if (!fileIds.containsKey(fileHandleId)) {
                    result = FileResult.INVALID_FILE_HANDLE_ID;
                }

                if (result == FileResult.SUCCESS) {
                    FileData data = fileIds.get(fileHandleId);
                    if (data.Stream != null) {
                        result = FileResult.INTERNAL_ERROR;
                    } else {
                        //Only files with an extension can be opened, using the MIME type of that extension
                        String[] split = data.Name.split("\\.");
                        boolean passMimeType = split.length > 1;

                        if (passMimeType) {
                            String ext = split[split.length - 1].toLowerCase();
                            MimeTypeMap map = MimeTypeMap.getSingleton();
                            String mimeType = map.getMimeTypeFromExtension(ext);

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(data.File), mimeType);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            Intent chooser = Intent.createChooser(intent, "Open With");
                            try {
                                // Any exception from startActivity, including no matching
                                // activity, is logged and reported as INTERNAL_ERROR.
                                startActivity(chooser);
                            } catch (Exception e) {
                                Log.e(TAG, "Couldn't open in folder -- intent wouldn't fire, and we got the following exception: " + e.getMessage());
                                result = FileResult.INTERNAL_ERROR;
                            }
                        } else {
                            result = FileResult.INTERNAL_ERROR;
                        }
                    }
                }

                returnVal.put("code", result);
                if (result != FileResult.SUCCESS) {
                    returnVal.put("result", 0xFF);
                } else {
                    returnVal.put("result", 1);
                }
                return returnVal.toString();

            } catch (JSONException e) {
                Log.e(TAG, "Failure converting JSON response when opening file ID " + fileHandleId + " in folder");
            }
            return null;
        }

        @JavascriptInterface
        public String getMaxMessageSize(String promiseId) {
            Log.d(TAG, "get max message size");
            return String.valueOf(_clientService == null || _clientService.getHubState() == null
                    ? 65535
                    : _clientService.getHubState().getMaxMessageSize());
        }

        /**
         * getAppointmentList, getCurrentAppointments and isCalendarAvailable always return an
         * empty list or "false", so the page sees no calendar.
         */
        @JavascriptInterface
        public String getAppointmentList(String promiseId) {
            Log.d(TAG, "get appointment list");
            return new JSONArray().toString();
        }

        @JavascriptInterface
        public String getCurrentAppointments(String promiseId) {
            Log.d(TAG, "get current appointments");
            return new JSONArray().toString();
        }

        @JavascriptInterface
        public String isCalendarAvailable(String promiseId) {
            Log.d(TAG, "is calendar available");
            return "false";
        }


        @JavascriptInterface
        public String getFileTransferConfiguration(String promiseId) {
            Log.d(TAG, "get file transfer configuration");
            JSONObject newData = new JSONObject();
            try {
                Map<String, String> newMap = _clientService.getHubState().getDeviceProperties();

                newData.put("result", 0);
                JSONArray array = new JSONArray();

                JSONObject allowPluginsToOpenDownloadFolder = new JSONObject();
                allowPluginsToOpenDownloadFolder.put("key", "allowPluginsToOpenDownloadFolder");
                allowPluginsToOpenDownloadFolder.put("value", newMap.get("AllowPluginsToOpenDownloadFolder"));
                array.put(allowPluginsToOpenDownloadFolder);

                JSONObject allowPluginsToCreateFiles = new JSONObject();
                allowPluginsToCreateFiles.put("key", "allowPluginsToCreateFiles");
                allowPluginsToCreateFiles.put("value", newMap.get("AllowPluginsToCreateFiles"));
                array.put(allowPluginsToCreateFiles);

                JSONObject blockedFileExtensions = new JSONObject();
                blockedFileExtensions.put("key", "blockedFileExtensions");
                blockedFileExtensions.put("value", newMap.get("BlockedFileExtensions"));
                array.put(blockedFileExtensions);

                JSONObject maxFileSize = new JSONObject();
                maxFileSize.put("key", "maxFileSize");
                maxFileSize.put("value", newMap.get("MaxFileSize"));
                array.put(maxFileSize);

                newData.put("properties", array);

            } catch (JSONException e) {
                Log.e(TAG, "Error making context response: " + e.toString());
            }

            return newData.toString();
        }
    }

    /**
     * One record per handle: Stream is non-null while the file is open for writing, and Name is
     * the file name the page requested.
     */
    private class FileData {
        File File;
        OutputStream Stream;
        String Name;
    }

}

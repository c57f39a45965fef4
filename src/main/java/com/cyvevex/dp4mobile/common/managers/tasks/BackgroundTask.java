package com.cyvevex.dp4mobile.common.managers.tasks;

import app.flow.FlowHost;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.models.screens.items.AlertModel;
import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;
import com.cyvevex.dp4mobile.common.utils.PlaceholderUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A server request run behind a wait (progress) dialog.
 *
 * <p>{@link #showWaitScreen(String, String, String)} shows the wait dialog and runs the request on
 * a thread of its own; that thread then dismisses the dialog and continues the flow with
 * {@link #done(Properties)}, or shows the error. Blocking prompts and host calls that wait for the
 * UI thread may therefore be made from {@code done}.</p>
 *
 * <p>Requests are HTTP POSTs, form-encoded in UTF-8, to the address of the static property
 * {@code serverUrl} followed by a path; the reply is {@link Properties} text.</p>
 */
public abstract class BackgroundTask
{
    /**
     * Holds every task from showWaitScreen until its request ends. It is shared by all threads and
     * guarded by its own lock.
     */
    private static final List<BackgroundTask> RUNNING = new ArrayList<BackgroundTask>();

    protected final FlowHost host;

    /**
     * The flag is set by cancelAll on another thread and read by the worker after the request,
     * hence volatile.
     */
    private volatile boolean cancelled;

    private Thread worker;

    protected BackgroundTask(FlowHost host)
    {
        this.host = host;
    }

    /**
     * Shows the wait dialog with {@code message} (tagged with {@code key}) and runs the request on
     * a new thread named {@code name}.
     */
    public void showWaitScreen(String name, String message, String key)
    {
        // The task is added and its worker assigned under the lock, so cancelAll always sees the
        // worker of a listed task.
        synchronized (RUNNING)
        {
            RUNNING.add(this);
            worker = new Thread(() -> work(message, key), name);
        }
        worker.start();
    }

    /** Cancels every running task: their results are no longer delivered. */
    public static void cancelAll()
    {
        synchronized (RUNNING)
        {
            for (BackgroundTask task : RUNNING)
            {
                // The flag is set before the interrupt, so the worker drops its result wherever
                // its request ends.
                task.cancelled = true;
                if (task.worker != null)
                    task.worker.interrupt();
            }
            // A task's own remove afterwards finds nothing, which is harmless.
            RUNNING.clear();
        }
    }

    /** Performs the request and returns the server's reply. */
    protected abstract Properties run() throws Exception;

    /** Continues the flow with the reply. */
    protected abstract void done(Properties reply) throws ControllerException;

    private void work(String message, String key)
    {
        // The dialog is shown from the worker thread, before the request starts.
        host.showAlertDialog(new AlertModel(message, key));
        Properties reply = null;
        ControllerException failure = null;
        try
        {
            reply = run();
        }
        catch (ControllerException e)
        {
            failure = e;
        }
        catch (Exception e)
        {
            // no HTTP status: the request did not get through
            failure = serverError("-1");
        }
        finally
        {
            // The dialog is dismissed and the task delisted on success, on failure and when
            // cancelled.
            host.dismissProgressDialog();
            synchronized (RUNNING)
            {
                RUNNING.remove(this);
            }
        }
        // A cancelled task delivers neither its reply nor its error.
        if (cancelled)
            return;
        try
        {
            // A failure from run and a ControllerException from done are shown the same way.
            if (failure != null)
                throw failure;
            done(reply);
        }
        catch (ControllerException e)
        {
            host.showAlertDialog(new AlertModel(e));
        }
    }

    /**
     * Posts the form {@code keyValues} (name, value, name, value, ...; null values are left out)
     * to the server path and returns the reply. A reply status other than 2xx is an error.
     */
    protected Properties post(String path, String... keyValues) throws ControllerException, IOException
    {
        StringBuilder form = new StringBuilder();
        // Pairs are read two at a time, and a trailing name without a value is dropped. Example:
        // ("serial", "1", "id", null, "x") gives "serial=1".
        for (int i = 0; i + 1 < keyValues.length; i += 2)
        {
            if (keyValues[i + 1] == null)
                continue;
            // '&' goes only between kept pairs, so skipped nulls leave no empty fields.
            if (form.length() > 0)
                form.append('&');
            form.append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
                .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);

        // The path is appended as is: serverUrl + "/tds/list".
        HttpURLConnection connection =
            (HttpURLConnection) new URL(AbstractStaticProperties.getProperty("serverUrl") + path).openConnection();
        try
        {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body is complete beforehand, so its byte length (not its character count) is
            // declared.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // Any status outside 200..299, for example 404, becomes InternalError with code "404".
            if (status < 200 || status >= 300)
                throw serverError(Integer.toString(status));
            Properties reply = new Properties();
            try (InputStream in = connection.getInputStream();
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
            {
                // Loading from a UTF-8 Reader keeps non-Latin text, which load(InputStream) would
                // read as ISO-8859-1.
                reply.load(reader);
            }
            return reply;
        }
        finally
        {
            // Disconnects after both a reply and an error.
            connection.disconnect();
        }
    }

    /**
     * The error of a failed request: the general "InternalError" text with the error code in
     * place of %_ErrorCode_%.
     */
    protected static ControllerException serverError(String errorCode)
    {
        // Example: code "-1" puts "-1" where %_ErrorCode_% stands in the InternalError text.
        String text = PlaceholderUtils.replace(CustomizationManager.getActiveSettings().getSettings()
            .getLabel("InternalError").getText(), "%_ErrorCode_%", errorCode);
        return new ControllerException("InternalError", text);
    }

    /** Checks a reply's {@code status}; anything but {@code OK} is an error. */
    protected static void checkStatus(Properties reply) throws ControllerException
    {
        String status = reply.getProperty("status");
        // A reply without "status" fails with code "null".
        if (!"OK".equals(status))
            throw serverError(String.valueOf(status));
    }
}

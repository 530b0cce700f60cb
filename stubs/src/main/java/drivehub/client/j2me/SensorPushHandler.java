/*
 * Stand-in for the drivehub client library, which cannot be had: on its own thread, sends the
 * stored sensor records with the token and trip over HTTP to the push site (a site without a
 * scheme means http) when asked to or when enough are stored, and deletes the records the site
 * accepted. The request body has a line "id,name,trip,time,value" a record; the site answers
 * with the ids it accepted, a line each.
 */
package drivehub.client.j2me;

import drivehub.client.ProgressLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class SensorPushHandler implements Runnable {
    private static final long POLL_MS = 5000;

    private RMSRecordStore store_;
    private String site_;
    private String token_;
    private ProgressLogger logger_;
    private int minimumPushSize_ = 1;
    private long trip_ = 0;
    private boolean active_ = false;
    private boolean triggered_ = false;

    public SensorPushHandler(RMSRecordStore store, String site, String token, ProgressLogger logger) {
        store_ = store;
        site_ = site;
        token_ = token;
        logger_ = logger;
    }

    public void setMinimumPushSize(int size) {
        minimumPushSize_ = size;
    }

    public synchronized void setActiveTrip(long trip) {
        trip_ = trip;
    }

    public synchronized void activate() {
        active_ = true;
        new Thread(this).start();
    }

    public synchronized void deactivate() {
        active_ = false;
        notifyAll();
    }

    public synchronized void triggerUpload() {
        triggered_ = true;
        notifyAll();
    }

    public void run() {
        while (true) {
            boolean forced;
            synchronized (this) {
                try {
                    wait(POLL_MS);
                } catch (InterruptedException e) {
                    return;
                }
                if (!active_) {
                    return;
                }
                forced = triggered_;
                triggered_ = false;
            }
            try {
                int stored = store_.getNumRecords();
                if (stored > 0 && (forced || stored >= minimumPushSize_)) {
                    push();
                }
            } catch (Exception e) {
                logger_.error("Push to " + site_ + " failed:", e);
            }
        }
    }

    /** One push of what is stored now */
    private void push() throws Exception {
        int[] ids = store_.getRecordIds();
        StringBuffer body = new StringBuffer();
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < ids.length; i++) {
            String record = new String(store_.getRecord(ids[i]), "UTF-8");
            body.append(ids[i]).append(',').append(record).append('\n');
            String name = record.substring(0, record.indexOf(','));
            if (names.toString().indexOf(" " + name + " ") < 0) {
                names.append(' ').append(name).append(' ');
            }
        }
        String url = (site_.indexOf("://") < 0 ? "http://" : "") + site_;
        synchronized (this) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + "token=" + token_ + "&trip=" + trip_;
        }
        logger_.info("Pushing " + ids.length + " records:" + names, url);

        HttpConnection http = (HttpConnection) Connector.open(url);
        try {
            http.setRequestMethod(HttpConnection.POST);
            http.setRequestProperty("Content-Type", "text/plain");
            byte[] data = body.toString().getBytes("UTF-8");
            OutputStream out = http.openOutputStream();
            out.write(data);
            out.close();
            int code = http.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + code + " " + http.getResponseMessage());
            }
            InputStream in = http.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                answer.write(b);
            }
            in.close();
            String text = new String(answer.toByteArray(), "UTF-8");
            int accepted = 0;
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                start = end + 1;
                if (line.length() > 0) {
                    store_.deleteRecord(Integer.parseInt(line));
                    accepted++;
                }
            }
            logger_.info("Site accepted " + accepted + " of " + ids.length + " records");
        } finally {
            http.close();
        }
    }
}

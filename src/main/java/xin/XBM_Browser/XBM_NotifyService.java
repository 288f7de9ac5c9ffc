/*
 * Keeps a TCP connection to a notification server, logs in as a user and turns each received send
 * line into a message for the UI. A bind with a Server extra first tears down any earlier
 * connection of this instance. It then stores the server, port and user, starts a reader thread
 * and, if Locate is positive, starts a Timer that reports the position every Locate seconds. The
 * reader thread connects, publishes the socket in m_xxSocket, queues the login line, reads lines
 * until the stream ends and reconnects after five seconds. All outgoing lines go through one
 * single-thread executor, so they are written in the order they were queued.
 */
package xin.XBM_Browser;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 消息服务：以 User 登录到通知服务器（Server:Porter），每行一个 JSON 对象（UTF-8）。
 * 登录 {"cmd":"login","nUser":..}，消息 {"cmd":"send","nType","nSender","nCepter","strTime","strMessage",
 * "strName","strVoice","strAddr"}，位置 {"cmd":"locate","nUser","dbLatitude","dbLongitude"}。
 * 收到的消息交给 m_xxHandler（what 2001）并广播 SendMessage；Locate 大于 0 时每 Locate 秒上报位置。
 */
public class XBM_NotifyService extends Service {
    /**
     * Shared statically so that a bind without a Server extra, as the chat screen does, gets the
     * binder of the instance that last started a connection; onDestroy clears it only if it still
     * points at the destroyed instance.
     */
    private static XBM_NotifyService m_xxRunner = null;

    /**
     * Set by a client through the binder; when non-null, each received message reaches it on the
     * main thread as what 2001 with an XNotifyItem as obj.
     */
    public Handler m_xxHandler = null;

    private final XNotifyBinder m_xxBinder = new XNotifyBinder();
    private final Handler m_xxMainer = new Handler(Looper.getMainLooper());
    /**
     * One worker thread for socket writes, so lines from the Timer, the reader thread and callers
     * keep queue order and stay off the main thread.
     */
    private final ExecutorService m_xxSender = Executors.newSingleThreadExecutor();
    /**
     * Null while connecting, between reconnects and after StopConnect; volatile because the reader
     * thread writes it while the sender and Timer threads read it.
     */
    private volatile Socket m_xxSocket = null;
    /**
     * Marks the thread that owns the connection loop; ReadMessages keeps looping only while this
     * equals the current thread, so setting it to null or to a newer thread stops the old loop.
     */
    private volatile Thread m_xxReader = null;
    private Timer m_xxTimer = null;
    private String m_strServer = null;
    private int m_nPorter = 0;
    private int m_nUser = 0;

    public class XNotifyBinder extends Binder {
        public XBM_NotifyService getService() {
            return XBM_NotifyService.this;
        }
    }

    @Override
    public IBinder onBind(Intent xxIntent) {
        String strServer = xxIntent == null ? null : xxIntent.getStringExtra("Server");
        // A null intent or an empty Server extra starts nothing: the binder of the running
        // instance is returned, or this instance's own binder if none is running.
        if (strServer == null || strServer.length() == 0) {
            // 聊天窗口不带参数绑定：返回正在运行的服务
            if (m_xxRunner != null) {
                return m_xxRunner.m_xxBinder;
            }
            return m_xxBinder;
        }

        // Ends this instance's earlier reader thread, timer and socket before the new settings are
        // stored, so only one loop per instance writes m_xxSocket.
        StopConnect();
        m_xxRunner = this;
        m_strServer = strServer;
        // Porter and User default to 0 when the extras are absent.
        m_nPorter = xxIntent.getIntExtra("Porter", 0);
        m_nUser = xxIntent.getIntExtra("User", 0);
        int nLocate = xxIntent.getIntExtra("Locate", 0);

        Thread xxReader = new Thread(new Runnable() {
            public void run() {
                ReadMessages();
            }
        });
        // Assigned before start, so the new thread's first loop check already sees itself as the
        // owner.
        m_xxReader = xxReader;
        xxReader.start();

        if (nLocate > 0) {
            m_xxTimer = new Timer();
            // Delay and period are both nLocate seconds; for example, Locate 30 gives the first
            // report after 30000 ms and then one every 30000 ms. The long multiplication keeps
            // large values from overflowing int.
            m_xxTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    SendLocation();
                }
            }, nLocate * 1000L, nLocate * 1000L);
        }
        return m_xxBinder;
    }

    @Override
    public void onDestroy() {
        // Stops the reader loop, socket and timer first; after shutdown, SendLine returns without
        // queuing anything.
        StopConnect();
        m_xxSender.shutdown();
        if (m_xxRunner == this) {
            m_xxRunner = null;
        }
        super.onDestroy();
    }

    // 发送聊天消息：从登录用户发给 nCepter
    public void SendWebMessage(String message, int cepter) {
        // nType 1 and the current local time are filled in here; SendLine drops the line silently
        // when no socket is connected.
        JSONObject xxLine = new JSONObject();
        xxLine.put("cmd", "send");
        xxLine.put("nType", 1);
        xxLine.put("nSender", m_nUser);
        xxLine.put("nCepter", cepter);
        xxLine.put("strTime", FormatTime());
        xxLine.put("strMessage", message);
        SendLine(xxLine.toJSONString());
    }

    /**
     * Runs on the Timer thread. It prefers the GPS fix when m_nGpsPlace is positive, falls back to
     * the network fix, and sends nothing when neither is available.
     */
    private void SendLocation() {
        double dbLatitude, dbLongitude;
        if (XBM_BrowserActivity.m_nGpsPlace > 0) {
            dbLatitude = XBM_BrowserActivity.m_dbGpsLatitude;
            dbLongitude = XBM_BrowserActivity.m_dbGpsLongitude;
        }
        else if (XBM_BrowserActivity.m_nNetPlace > 0) {
            dbLatitude = XBM_BrowserActivity.m_dbNetLatitude;
            dbLongitude = XBM_BrowserActivity.m_dbNetLongitude;
        }
        else {
            return;
        }

        JSONObject xxLine = new JSONObject();
        xxLine.put("cmd", "locate");
        xxLine.put("nUser", m_nUser);
        xxLine.put("dbLatitude", dbLatitude);
        xxLine.put("dbLongitude", dbLongitude);
        SendLine(xxLine.toJSONString());
    }

    /**
     * Frames each JSON object as one UTF-8 line ending in a newline. The method returns at once
     * without a socket or after shutdown. The task reads m_xxSocket again when it runs because the
     * socket may have been replaced or cleared by then. Write errors are only printed; the reader
     * loop sees the broken connection and reconnects.
     */
    private void SendLine(final String strLine) {
        if (m_xxSocket == null || m_xxSender.isShutdown()) return;

        m_xxSender.execute(new Runnable() {
            public void run() {
                Socket xxSocket = m_xxSocket;
                if (xxSocket == null) return;
                try {
                    OutputStream xxOutput = xxSocket.getOutputStream();
                    xxOutput.write((strLine + "\n").getBytes(StandardCharsets.UTF_8));
                    xxOutput.flush();
                }
                catch (Exception xxErr) {
                    xxErr.printStackTrace();
                }
            }
        });
    }

    // 保持连接：断开后 5 秒重连，直到服务停止或另起连接
    private void ReadMessages() {
        // Each pass opens a fresh socket. The loop ends when StopConnect or a newer bind takes
        // ownership, or when the sleep between passes is interrupted.
        while (m_xxReader == Thread.currentThread()) {
            Socket xxSocket = null;
            try {
                xxSocket = new Socket(m_strServer, m_nPorter);
                // Checked under the same lock as StopConnect and CloseSocket: if ownership changed
                // while new Socket was blocking, the fresh socket is closed instead of being
                // published, so a stopped loop never leaves a live connection in m_xxSocket.
                synchronized (this) {
                    if (m_xxReader != Thread.currentThread()) {
                        xxSocket.close();
                        return;
                    }
                    m_xxSocket = xxSocket;
                }
                JSONObject xxLogin = new JSONObject();
                xxLogin.put("cmd", "login");
                xxLogin.put("nUser", m_nUser);
                // Login is queued again on every reconnect, right after the socket is published.
                SendLine(xxLogin.toJSONString());

                BufferedReader xxReader = new BufferedReader(new InputStreamReader(xxSocket.getInputStream(), StandardCharsets.UTF_8));
                String strLine;
                // readLine returns null when the server closes the stream, which ends this
                // connection and leads to a reconnect; a socket closed by StopConnect makes the
                // read throw instead.
                while ((strLine = xxReader.readLine()) != null) {
                    OnMessage(strLine);
                }
            }
            catch (Exception xxErr) {
                // Errors are printed only while this thread still owns the loop, so the exception
                // from a socket closed by StopConnect stays silent.
                if (m_xxReader == Thread.currentThread()) xxErr.printStackTrace();
            }
            // Runs after both a normal end and an error; CloseSocket clears m_xxSocket only if it
            // still holds this socket.
            CloseSocket(xxSocket);

            try {
                // Waits 5000 ms before reconnecting; the interrupt from StopConnect cuts the wait
                // short and the loop returns.
                if (m_xxReader == Thread.currentThread()) Thread.sleep(5000);
            }
            catch (InterruptedException xxErr) {
                return;
            }
        }
    }

    /**
     * Runs on the reader thread. Invalid JSON and lines whose cmd is not send are ignored. Missing
     * numeric fields become 0 through getIntValue, and a missing strMessage becomes an empty
     * string. strCTime records the local arrival time, while strTime keeps the time the line
     * carried.
     */
    private void OnMessage(String strLine) {
        JSONObject xxLine;
        try {
            xxLine = JSONObject.parseObject(strLine);
        }
        catch (Exception xxErr) {
            return;
        }
        if (xxLine == null || !"send".equals(xxLine.getString("cmd"))) return;

        final XNotifyItem xxItem = new XNotifyItem();
        xxItem.nType = xxLine.getIntValue("nType");
        xxItem.nSender = xxLine.getIntValue("nSender");
        xxItem.nCepter = xxLine.getIntValue("nCepter");
        xxItem.strTime = xxLine.getString("strTime");
        xxItem.strCTime = FormatTime();
        xxItem.strText = xxLine.getString("strMessage");
        if (xxItem.strText == null) xxItem.strText = "";
        xxItem.strName = xxLine.getString("strName");
        xxItem.strVoice = xxLine.getString("strVoice");
        xxItem.strAddr = xxLine.getString("strAddr");

        // Posted to the main looper so the handler message and the broadcast are sent from the UI
        // thread; receivers of the broadcast need ChatActivity.FLAG_PERMISSION.
        m_xxMainer.post(new Runnable() {
            public void run() {
                if (m_xxHandler != null) {
                    m_xxHandler.obtainMessage(2001, xxItem).sendToTarget();
                }
                Intent xxIntent = new Intent(ChatActivity.FLAG);
                xxIntent.putExtra("nSender", xxItem.nSender);
                xxIntent.putExtra("nCepter", xxItem.nCepter);
                xxIntent.putExtra("message", xxItem.strText);
                xxIntent.putExtra("strTime", xxItem.strTime);
                sendBroadcast(xxIntent, ChatActivity.FLAG_PERMISSION);
            }
        });
    }

    /**
     * Synchronized with StopConnect and the publish step in ReadMessages; a null socket is
     * ignored.
     */
    private synchronized void CloseSocket(Socket xxSocket) {
        if (xxSocket == null) return;
        if (m_xxSocket == xxSocket) m_xxSocket = null;
        try {
            xxSocket.close();
        }
        catch (Exception xxErr) {
            xxErr.printStackTrace();
        }
    }

    /**
     * Clears m_xxReader before closing the socket, so the reader thread that wakes from the failed
     * read no longer owns the loop; the interrupt ends a pending five-second sleep.
     */
    private synchronized void StopConnect() {
        if (m_xxTimer != null) {
            m_xxTimer.cancel();
            m_xxTimer = null;
        }
        Thread xxReader = m_xxReader;
        m_xxReader = null;
        CloseSocket(m_xxSocket);
        if (xxReader != null) {
            xxReader.interrupt();
        }
    }

    /**
     * A new SimpleDateFormat on each call, in the default time zone, because this is called from
     * both the reader thread and callers of SendWebMessage, and that class is not thread-safe.
     */
    private static String FormatTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}

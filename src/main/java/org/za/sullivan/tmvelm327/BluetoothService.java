/*
 * Keeps one RFCOMM link to an ELM327 and reports everything through the handler given at
 * construction. connect() closes any old link and starts a worker thread, which opens the socket,
 * goes to state 3 and then reads replies until the stream fails. write() sends bytes only while in
 * state 3. Each worker holds its own thread identity and compares it with mThread under the
 * object's monitor. start(), stop() and connect() set mThread to null or to a new thread, so an
 * older worker quits without changing state or sending messages.
 */
package org.za.sullivan.tmvelm327;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The serial link to the ELM327 adapter over Bluetooth RFCOMM. Every event goes to the handler:
 * what 1 state change (arg1 the new state), 2 a whole reply up to the '>' prompt (obj the text),
 * 3 bytes written, 4 device name, 5 connection failed. States: 0 none, 1 listen, 2 connecting,
 * 3 connected.
 */
public class BluetoothService {
    /**
     * The service UUID that the RFCOMM socket is opened against.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final Handler mHandler;
    /**
     * Volatile so that getState() from any thread sees the latest value. All writes go through
     * setState under the monitor.
     */
    private volatile int mState = 0;
    private BluetoothSocket mSocket;
    /**
     * The current worker. close() clears it, and each worker checks it before each step that
     * touches shared state.
     */
    private Thread mThread;

    public BluetoothService(Context context, Handler handler) {
        mHandler = handler;
    }

    public int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    /** Back to listening with no link. */
    public synchronized void start() {
        close();
        setState(1);
    }

    /** Ends the link and its thread. */
    public synchronized void stop() {
        close();
        setState(0);
    }

    /** Connects on a thread of its own, which then reads the replies while the link is up. */
    public synchronized void connect(final BluetoothDevice device) {
        close();
        setState(2);
        // mThread is set before start(), so the new thread's first identity check already matches.
        mThread = new Thread(() -> run(device), "ELM327");
        mThread.start();
    }

    public void write(byte[] out) {
        BluetoothSocket socket;
        synchronized (this) {
            // The socket is read under the lock but written outside it, so a slow write never
            // blocks stop() or connect(). If close() runs meanwhile, the write throws IOException
            // and is only logged.
            if (mState != 3) return;
            socket = mSocket;
        }
        try {
            socket.getOutputStream().write(out);
            socket.getOutputStream().flush();
            mHandler.obtainMessage(3, -1, -1, out).sendToTarget();
        } catch (IOException e) {
            Log.i("***TMV*BluetoothService", "write failed: " + e);
        }
    }

    private void run(BluetoothDevice device) {
        Thread me = Thread.currentThread();
        InputStream in;
        try {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            synchronized (this) {
                // A worker that stop() or connect() has replaced gives up here.
                if (mThread != me) return;
                mSocket = socket;
            }
            // Blocks until connected. A close() from another thread makes it throw, and the catch
            // then returns quietly because mThread no longer matches.
            socket.connect();
            in = socket.getInputStream();
        } catch (IOException | SecurityException e) {
            synchronized (this) {
                if (mThread != me) return;
                mHandler.obtainMessage(5, e.toString()).sendToTarget();
                // After a failed connect, what 5 carries the exception text and the state goes
                // back to 1.
                start();
            }
            return;
        }
        synchronized (this) {
            if (mThread != me) return;
            setState(3);
            mHandler.obtainMessage(4, device.getName()).sendToTarget();
        }
        // An ELM327 ends each reply with its '>' prompt: the text before it goes as one message.
        StringBuilder reply = new StringBuilder();
        try {
            int c;
            // Bytes are read one by one and cast to char. For example "ATL1\rOK\r\r>" sends
            // "ATL1\rOK\r\r" as one what 2 message. Text after the last prompt is held until the
            // next '>'.
            while ((c = in.read()) >= 0) {
                if (c == '>') {
                    mHandler.obtainMessage(2, reply.toString()).sendToTarget();
                    reply.setLength(0);
                } else {
                    reply.append((char) c);
                }
            }
            // End of stream takes the same lost-link path as a read error.
            throw new IOException("end of stream");
        } catch (IOException e) {
            // A dropped link goes back to listening, so MainActivity reconnects.
            Log.i("***TMV*BluetoothService", "link lost: " + e);
            synchronized (this) {
                // Only the current worker goes back to listening, so a stop() or connect() made
                // meanwhile keeps its state.
                if (mThread == me) start();
            }
        }
    }

    private synchronized void close() {
        // Cleared before the socket is closed, so the worker that this close unblocks sees it has
        // been superseded.
        mThread = null;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.i("***TMV*BluetoothService", e.toString());
            }
            mSocket = null;
        }
    }
}

/*
 * Stand-in for the ELM327 OBD-II adapter, a device in the car. It sits on the other end of the
 * RFCOMM socket that Robolectric's Bluetooth hands the app, reads each command up to '\r' and
 * answers like an ELM327 with headers on (ATH1): the echo, the reply lines, a blank line and the
 * '>' prompt. The replies come from the small vehicle state below, which its caller sets.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class Elm327 extends Thread {
    public volatile int speed, rpm, soc, frontDoors, rearDoors;
    /** Percent of full, as the car reports them in 0 to 255. */
    public volatile int fuelPercent, throttlePercent;
    /** Battery power in watts, negative when charging. */
    public volatile int watts;
    public volatile double volts = 12.6;
    /** A CAN bus fault: every OBD request answers CAN ERROR. */
    public volatile boolean canError;
    /** Every command received, in order. */
    public final java.util.List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final InputStream commands;
    private final OutputStream replies;

    /** Attaches to the socket that the app gets from this paired device. */
    public Elm327(BluetoothDevice device) throws java.io.IOException {
        android.bluetooth.BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        commands = shadowOf(socket).getOutputStreamSink();
        replies = shadowOf(socket).getInputStreamFeeder();
        setDaemon(true);
    }

    @Override
    public void run() {
        StringBuilder command = new StringBuilder();
        try {
            int c;
            while ((c = commands.read()) >= 0) {
                if (c != '\r') {
                    command.append((char) c);
                    continue;
                }
                String echo = command.toString();
                command.setLength(0);
                received.add(echo);
                replies.write((echo + "\r" + answer(echo.toUpperCase(Locale.ROOT)) + "\r\r>")
                        .getBytes(StandardCharsets.US_ASCII));
                replies.flush();
            }
        } catch (java.io.IOException e) {
            System.out.println("Elm327 link closed: " + e);
        }
    }

    String answer(String cmd) {
        if (cmd.equals("ATZ")) return "ELM327 v1.5";
        // ATRV gives the volts field as set, to one decimal, where a real ELM327 measures the
        // supply voltage at its pin.
        if (cmd.equals("ATRV")) return String.format(Locale.ROOT, "%.1fV", volts);
        // Every other AT command answers OK and changes nothing, so unlike a real ELM327, ATE0
        // keeps the echo, ATH0 keeps the headers and a spaced form such as "AT Z" is not matched.
        if (cmd.startsWith("AT")) return "OK";
        if (canError) return "CAN ERROR";
        switch (cmd) {
            case "010D": return "7E8 03 41 0D " + hex(speed);
            case "012F": return "7E8 03 41 2F " + hex(fuelPercent * 255 / 100);
            case "010C": return "7E8 04 41 0C " + hex(rpm * 4 >> 8) + " " + hex(rpm * 4);
            case "0111": return "7E8 03 41 11 " + hex(throttlePercent * 255 / 100);
            case "220101":
                int power = watts / 40;
                return "7EC 10 3E 62 01 01 FF F7 E7\r"
                        + "7EC 21 FF " + hex(soc * 2) + " 00 00 00 00 00\r"
                        + "7EC 22 " + hex(power >> 8) + " " + hex(power) + " 00 00 00 00 00";
            case "22BC03": return "778 10 0A 62 BC 03 00 00 00\r778 21 00 " + hex(rearDoors) + " 00 00 00 00 00";
            case "22BC04": return "778 10 0A 62 BC 04 00 00 00\r778 21 00 " + hex(frontDoors) + " 00 00 00 00 00";
            case "22E0021": return "7E8 04 62 E0 02 " + hex(soc);
            default: return "NO DATA";
        }
    }

    private static String hex(int b) {
        return String.format("%02X", b & 0xFF);
    }
}

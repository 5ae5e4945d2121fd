// Stand-in for the HHT server, which commands the terminals and is not rebuilt here. It answers the
// lookup of its work group on UDP port 660 and, on TCP port 660, sends one screen (a frame with a
// label, a text field that takes EAN13 and CODE128 scans, a button and a list), asks for the
// field's text and the desktop's rectangle, prints every message it gets, and answers the button's
// command by showing the field's last text in the label.
// Run it on its own with `java stubs/servers/HhtServer.java [work group]`.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HhtServer {
    public static final int PORT = 660;
    public static final String MAGIC = "SrvLookup/1.0\0";

    // Message types, control types and styles of the protocol
    public static final int CREATE = 1000, SETSTYLE = 1002, SETID = 1003, SETRECTANGLE = 1011, GETRECTANGLE = 1012,
            SHOW = 1020, SETFOCUS = 1022, SETTEXT = 1040, GETTEXT = 1041, ENABLESCANNING = 1043, ADDITEM = 1060,
            COMMAND = 2004, TEXTCHANGED = 2030, REPLY = 6666, COMMIT = 6660;
    public static final int FRAME = 5008, LABEL = 5002, TEXTFIELD = 5003, LISTBOX = 5005, BUTTON = 5006;
    public static final long VISIBLE = 0x1000, TABSTOP = 0x100;
    public static final int FRAME_HANDLE = 100, LABEL_HANDLE = 101, FIELD_HANDLE = 102, BUTTON_HANDLE = 103,
            LIST_HANDLE = 104, BUTTON_COMMAND = 7;

    /** Every message the terminal sent, in order. */
    public final List<Msg> received = new CopyOnWriteArrayList<>();
    private final String workgroup;
    private final InetAddress address;
    private DatagramSocket udp;
    private ServerSocket tcp;
    private OutputStream out;
    private String fieldText = "";

    public static void main(String[] args) throws Exception {
        new HhtServer(args.length > 0 ? args[0] : "HHTSTUB", InetAddress.getLoopbackAddress()).start();
        Thread.currentThread().join();
    }

    public HhtServer(String workgroup, InetAddress address) {
        this.workgroup = workgroup.toUpperCase();
        this.address = address;
    }

    public void start() throws IOException {
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(address, PORT));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(address, PORT));
        daemon(this::answerLookups);
        daemon(this::serveTerminals);
        System.out.println("HHT server stand-in for " + workgroup + " on " + address.getHostAddress() + ":" + PORT);
    }

    public void stop() throws IOException {
        udp.close();
        tcp.close();
    }

    /** Drops the terminal's connection, as a server that went away would. */
    public synchronized void disconnect() throws IOException {
        if (out != null) out.close();
    }

    public synchronized void send(Msg message) throws IOException {
        message.write(out);
        out.flush();
    }

    private void answerLookups() {
        byte[] buffer = new byte[256];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!text.startsWith(MAGIC)) continue;
                String asked = text.substring(text.lastIndexOf('\\') + 1).replace("\0", "");
                if (!asked.equals(workgroup)) continue;
                byte[] answer = (MAGIC + "RUNNING\0").getBytes(StandardCharsets.US_ASCII);
                udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!udp.isClosed()) e.printStackTrace();
            }
        }
    }

    private void serveTerminals() {
        while (!tcp.isClosed()) {
            try (Socket socket = tcp.accept()) {
                InputStream in = socket.getInputStream();
                System.out.println("<- " + readLine(in) + " / " + readLine(in));
                synchronized (this) {
                    out = socket.getOutputStream();
                }
                sendScreen();
                while (true) {
                    Msg message = Msg.read(in);
                    System.out.println("<- " + message);
                    received.add(message);
                    answer(message);
                }
            } catch (IOException e) {
                System.out.println("terminal gone: " + e.getMessage());
            }
        }
    }

    private void sendScreen() throws IOException {
        create(0, FRAME, FRAME_HANDLE, rect(0, 0, 320, 400), VISIBLE);
        create(FRAME_HANDLE, LABEL, LABEL_HANDLE, rect(10, 10, 300, 40), VISIBLE);
        send(new Msg(LABEL_HANDLE, SETTEXT).text("Scan or type a code"));
        create(FRAME_HANDLE, TEXTFIELD, FIELD_HANDLE, rect(10, 50, 300, 90), VISIBLE | TABSTOP);
        send(new Msg(FIELD_HANDLE, ENABLESCANNING).data(new byte[]{17, 0, 64, 0}));
        create(FRAME_HANDLE, BUTTON, BUTTON_HANDLE, rect(10, 100, 150, 140), VISIBLE | TABSTOP);
        send(new Msg(BUTTON_HANDLE, SETID).param(BUTTON_COMMAND));
        send(new Msg(BUTTON_HANDLE, SETTEXT).text("OK"));
        create(FRAME_HANDLE, LISTBOX, LIST_HANDLE, rect(10, 150, 300, 300), VISIBLE | TABSTOP);
        for (String item : new String[]{"Apples", "Bananas", "Cherries"}) {
            send(new Msg(LIST_HANDLE, ADDITEM).text(item));
        }
        send(new Msg(FRAME_HANDLE, SHOW).param(1));
        send(new Msg(FIELD_HANDLE, SETFOCUS));
        send(new Msg(0, COMMIT));
        send(new Msg(FIELD_HANDLE, GETTEXT).seq(1));
        send(new Msg(0, GETRECTANGLE).seq(2));
    }

    public void create(int parent, int type, int handle, byte[] rectangle, long style) throws IOException {
        send(new Msg(parent, CREATE).data(shorts(type, handle)));
        send(new Msg(handle, SETRECTANGLE).data(rectangle));
        send(new Msg(handle, SETSTYLE).param(style));
    }

    private void answer(Msg message) throws IOException {
        if (message.type == TEXTCHANGED && message.handle == FIELD_HANDLE) {
            fieldText = message.text();
        } else if (message.type == COMMAND && message.handle == BUTTON_HANDLE) {
            send(new Msg(LABEL_HANDLE, SETTEXT).text(fieldText));
            send(new Msg(0, COMMIT));
        }
    }

    /** Two corners; frames read them as x, y, width and height. */
    public static byte[] rect(int left, int top, int right, int bottom) {
        return shorts(left, top, right, bottom);
    }

    private static byte[] shorts(int... values) {
        byte[] result = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            result[i * 2] = (byte) values[i];
            result[i * 2 + 1] = (byte) (values[i] >> 8);
        }
        return result;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("closed during the handshake");
            line.write(b);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * One protocol frame, little-endian: flags, 32-bit handle, 16-bit type, then the sequence id,
     * the 16- or 32-bit parameter and the data, each when its flag is set.
     */
    public static class Msg {
        static final int SEQUENCE = 1, LONG_PARAMETER = 2, SHORT_PARAMETER = 4, DATA = 8;
        public final long handle;
        public final int type;
        public int seq;
        public long param;
        public byte[] data = new byte[0];

        public Msg(long handle, int type) {
            this.handle = handle;
            this.type = type;
        }

        public Msg seq(int seq) { this.seq = seq; return this; }

        public Msg param(long param) { this.param = param; return this; }

        public Msg data(byte[] data) { this.data = data; return this; }

        public Msg text(String text) { return data(text.getBytes(StandardCharsets.UTF_8)); }

        public String text() { return new String(data, StandardCharsets.UTF_8); }

        void write(OutputStream out) throws IOException {
            int flags = (seq != 0 ? SEQUENCE : 0) | (data.length > 0 ? DATA : 0)
                    | (param > 65535 ? LONG_PARAMETER : param != 0 ? SHORT_PARAMETER : 0);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(flags);
            little(bytes, handle, 4);
            little(bytes, type, 2);
            if (seq != 0) little(bytes, seq, 2);
            if ((flags & LONG_PARAMETER) != 0) little(bytes, param, 4);
            if ((flags & SHORT_PARAMETER) != 0) little(bytes, param, 2);
            if (data.length > 0) {
                if (data.length < Short.MAX_VALUE) {
                    little(bytes, data.length, 2);
                } else {
                    little(bytes, Short.MAX_VALUE, 2);
                    little(bytes, data.length, 4);
                }
                bytes.write(data);
            }
            out.write(bytes.toByteArray());
        }

        static Msg read(InputStream stream) throws IOException {
            DataInputStream in = new DataInputStream(stream);
            int flags = in.readUnsignedByte();
            Msg message = new Msg(little(in, 4), (int) little(in, 2));
            if ((flags & SEQUENCE) != 0) message.seq = (int) little(in, 2);
            if ((flags & LONG_PARAMETER) != 0) message.param = little(in, 4);
            else if ((flags & SHORT_PARAMETER) != 0) message.param = little(in, 2);
            if ((flags & DATA) != 0) {
                long length = little(in, 2);
                if (length == Short.MAX_VALUE) length = little(in, 4);
                message.data = new byte[(int) length];
                in.readFully(message.data);
            }
            return message;
        }

        private static void little(ByteArrayOutputStream out, long value, int size) {
            for (int i = 0; i < size; i++) out.write((int) (value >> (8 * i)));
        }

        private static long little(DataInputStream in, int size) throws IOException {
            long value = 0;
            for (int i = 0; i < size; i++) value |= (long) in.readUnsignedByte() << (8 * i);
            return value;
        }

        @Override
        public String toString() {
            return "type " + type + " handle " + handle + (seq != 0 ? " seq " + seq : "") + " param " + param
                    + (data.length > 200 ? " data of " + data.length + " bytes"
                    : data.length > 0 ? " data \"" + text().replace("\0", "") + "\"" : "");
        }
    }
}

package dmc;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Stand-in for the DMC server that the app's SocketUtils talks to over raw TCP. It accepts
 * login (3001), register (3003), release (3005) and upload (3000) requests on port 5001 and
 * answers by connecting back to the app's IPv4 address (taken from the request) on port 6000.
 * Files live under a data directory: task files to hand out on login in DIR/tasks/ (the first
 * by name is sent), uploaded files in DIR/uploads/, and in-use user ids in DIR/uids.txt.
 * Start it with {@code java stubs/dmc/DmcServer.java [DIR] [PORT]} (defaults: dmc-data, 5001),
 * or from a test with {@code new DmcServer(dir, port, replyPort).start()} and {@code close()}.
 */
public class DmcServer {
    static final int UPLOAD = 3000, LOGIN = 3001, REGISTER = 3003, REGISTERED = 3004,
            RELEASE = 3005, UNKNOWN_UID = 3006;
    static final int BLOCK = 512;

    private final File tasks, uploads, uidFile;
    private final int port, replyPort;
    private final Set<Integer> uids = new TreeSet<>();
    private ServerSocket server;
    private Thread acceptThread;
    private volatile boolean closed;

    public DmcServer(File dir, int port, int replyPort) {
        this.tasks = new File(dir, "tasks");
        this.uploads = new File(dir, "uploads");
        this.uidFile = new File(dir, "uids.txt");
        this.port = port;
        this.replyPort = replyPort;
    }

    public DmcServer(File dir, int port) {
        this(dir, port, 6000);
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "dmc-data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 5001;
        DmcServer s = new DmcServer(dir, port).start();
        System.out.println("DMC stand-in listening on port " + s.getPort() + ", data in " + dir);
    }

    /** Creates the data folders, loads uids.txt, binds and starts accepting. */
    public DmcServer start() throws IOException {
        Files.createDirectories(tasks.toPath());
        Files.createDirectories(uploads.toPath());
        if (uidFile.exists()) {
            for (String line : Files.readAllLines(uidFile.toPath())) {
                if (!line.isBlank()) uids.add(Integer.parseInt(line.trim()));
            }
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        acceptThread = new Thread(this::acceptLoop, "dmc-accept");
        acceptThread.start();
        return this;
    }

    /** The port actually listened on (useful when started with port 0). */
    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops accepting; returns once the port is really released (requests in flight finish). */
    public void close() {
        closed = true;
        try {
            if (server != null) server.close();
            if (acceptThread != null) acceptThread.join(5000);
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> handle(s), "dmc-request");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) log("accept failed: " + e);
            }
        }
    }

    private void handle(Socket s) {
        try (s) {
            s.setSoTimeout(30_000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = in.readNBytes(4);
            if (head.length < 4 || head[0] != 0x5B || head[1] != 0x5B) {
                log("bad packet start, closing");
                return;
            }
            int code = u16(head, 2);
            switch (code) {
                case LOGIN -> login(read(in, head, 32));
                case REGISTER -> register(read(in, head, 22));
                case RELEASE -> release(read(in, head, 22));
                case UPLOAD -> upload(in, read(in, head, 22));
                default -> log("unknown command " + code + ", closing");
            }
        } catch (IOException e) {
            log("request failed: " + e);
        }
    }

    /** Reads the rest of a fixed-length packet whose first 4 bytes are already in head. */
    private static byte[] read(DataInputStream in, byte[] head, int length) throws IOException {
        byte[] p = Arrays.copyOf(head, length);
        in.readFully(p, head.length, length - head.length);
        return p;
    }

    private void login(byte[] p) throws IOException {
        File[] files = tasks.listFiles(File::isFile);
        File task = null;
        if (files != null && files.length > 0) {
            Arrays.sort(files, Comparator.comparing(File::getName));
            task = files[0];
        }
        String name = task == null ? "no_file" : task.getName();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_16BE);
        log("login uid " + u16(p, 4) + " -> " + name);
        byte[] msg = new byte[18 + nameBytes.length + 4];
        putHeader(msg, LOGIN);
        msg[17] = (byte) nameBytes.length;
        System.arraycopy(nameBytes, 0, msg, 18, nameBytes.length);
        try (Socket r = connectBack(p)) {
            OutputStream out = r.getOutputStream();
            out.write(msg);
            out.flush();
            if (task != null) Files.copy(task.toPath(), out);
            out.flush();
        }
    }

    private void register(byte[] p) throws IOException {
        int uid = 1;
        synchronized (uids) {
            while (uids.contains(uid)) uid++;
            if (uid > 0xFFFF) throw new IOException("no free uid left");
            uids.add(uid);
            saveUids();
        }
        log("register -> uid " + uid);
        reply(p, REGISTERED, uid);
    }

    private void release(byte[] p) throws IOException {
        int uid = u16(p, 4);
        boolean known;
        synchronized (uids) {
            known = uids.remove(uid);
            if (known) saveUids();
        }
        log("release uid " + uid + " -> " + (known ? "released" : "unknown uid (3006)"));
        reply(p, known ? RELEASE : UNKNOWN_UID, 0);
    }

    private void upload(DataInputStream in, byte[] h) throws IOException {
        long total = s64(h, 6), nameLen = s64(h, 14), size = total - nameLen;
        if (nameLen < 1 || nameLen > 255 || size < 0) throw new IOException("bad upload header");
        byte[] nameBytes = new byte[(int) nameLen];
        in.readFully(nameBytes);
        String name = new String(nameBytes, StandardCharsets.US_ASCII);
        if (name.contains("/") || name.contains("\\") || name.contains("..")) {
            throw new IOException("refused upload name '" + name + "'");
        }
        File file = new File(uploads, name);
        long blocks = (Math.max(size, 1) + BLOCK - 1) / BLOCK, left = size;
        byte[] buf = new byte[BLOCK];
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            for (long b = 0; b < blocks; b++) {
                in.readFully(buf);
                int n = (int) Math.min(BLOCK, left);
                out.write(buf, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        log("upload uid " + u16(h, 4) + " -> uploads/" + name + " (" + size + " bytes)");
    }

    /** Sends a 14-byte answer: 0x5B5B, code, uid, rest zero. */
    private void reply(byte[] request, int code, int uid) throws IOException {
        byte[] msg = new byte[14];
        putHeader(msg, code);
        msg[4] = (byte) (uid >> 8);
        msg[5] = (byte) uid;
        try (Socket r = connectBack(request)) {
            r.getOutputStream().write(msg);
            r.getOutputStream().flush();
        }
    }

    /** The app only listens after sending, so retry every 100 ms for up to 10 s. */
    private Socket connectBack(byte[] request) throws IOException {
        InetAddress ip = InetAddress.getByAddress(Arrays.copyOfRange(request, 16, 20));
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(ip, replyPort), 1000);
                return s;
            } catch (IOException e) {
                s.close();
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("no answer listener at " + ip.getHostAddress() + ":" + replyPort, e);
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    }

    private void saveUids() throws IOException {
        List<String> lines = new ArrayList<>();
        for (int uid : uids) lines.add(String.valueOf(uid));
        Files.write(uidFile.toPath(), lines);
    }

    private static void putHeader(byte[] msg, int code) {
        msg[0] = 0x5B;
        msg[1] = 0x5B;
        msg[2] = (byte) (code >> 8);
        msg[3] = (byte) code;
    }

    private static int u16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    private static long s64(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++) v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    private static void log(String msg) {
        System.out.println("[dmc] " + msg);
    }
}

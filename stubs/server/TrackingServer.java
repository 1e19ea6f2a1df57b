/*
 * Stand-in for the tracking server, which can't be had here. Run it, with no build, from the
 * project root:  java stubs/server/TrackingServer.java PORT [DATA_FILE]
 * It listens on 127.0.0.1, one thread per connection, each connection serving many requests, and
 * answers the frames of com.cn.jalriro.Message from the data file (default stubs/server/cars.txt):
 * type 1 user password, 6 car password, 2 car list, 3 live status, 4 history window.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrackingServer {
	static final Map<String, String> userPasswords = new HashMap<>();
	static final Map<String, Map<String, List<String>>> userGroups = new HashMap<>();
	static final Map<String, String[]> cars = new HashMap<>(); // number -> {password, state, address or null}
	static final Map<String, List<String[]>> routes = new HashMap<>(); // number -> points
	static final Map<String, Integer> livePosition = new HashMap<>();

	public static void main(String[] args) throws IOException {
		load(args.length > 1 ? args[1] : "stubs/server/cars.txt");
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("listening on " + server.getLocalPort());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void load(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("user")) {
				userPasswords.put(f[1], f[2]);
			} else if (f[0].equals("group")) {
				List<String> members = new ArrayList<>(List.of(f).subList(3, f.length));
				userGroups.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[2], members);
			} else if (f[0].equals("car")) {
				String address = line.trim().split("\\s+", 5)[4];
				cars.put(f[1], new String[] { f[2], f[3], address.equals("-") ? null : address });
			} else if (f[0].equals("point")) {
				routes.computeIfAbsent(f[1], k -> new ArrayList<>()).add(List.of(f).subList(2, f.length).toArray(new String[0]));
			}
		}
	}

	static void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] head = new byte[5];
				in.readFully(head);
				int length = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
				if (head[0] != '$' || head[1] != '$' || length < 8) {
					return;
				}
				byte[] body = new byte[length - 8];
				in.readFully(body);
				byte[] tail = new byte[3];
				in.readFully(tail);
				if (tail[0] != (byte) (check(head, 5) ^ check(body, body.length))) {
					return;
				}
				String reply = answer(head[4], new String(body, StandardCharsets.UTF_8));
				out.write(frame(head[4], reply.getBytes(StandardCharsets.UTF_8)));
				out.flush();
			}
		} catch (EOFException e) {
			// the client closed its connection
		} catch (IOException e) {
			System.err.println("connection ended: " + e);
		}
	}

	static byte check(byte[] data, int len) {
		byte c = 0;
		for (int i = 0; i < len; i++) {
			c ^= data[i];
		}
		return c;
	}

	static byte[] frame(int type, byte[] body) {
		int length = body.length + 8;
		byte[] f = new byte[length];
		f[0] = '$';
		f[1] = '$';
		f[2] = (byte) (length >> 8);
		f[3] = (byte) length;
		f[4] = (byte) type;
		System.arraycopy(body, 0, f, 5, body.length);
		f[length - 3] = check(f, length - 3);
		f[length - 2] = 0x0D;
		f[length - 1] = 0x0A;
		return f;
	}

	static String answer(int type, String body) {
		switch (type) {
		case 1:
			return userPasswords.getOrDefault(body, "");
		case 6:
			return cars.containsKey(body) ? cars.get(body)[0] : "";
		case 2:
			return carList(body);
		case 3:
			return status(body);
		case 4:
			return history(body);
		default:
			return "";
		}
	}

	/** {[G1,G2],[car&state&address,...],[...]}: the group names, then one bracket per group. */
	static String carList(String user) {
		Map<String, List<String>> groups = userGroups.getOrDefault(user, new LinkedHashMap<>());
		StringBuilder reply = new StringBuilder("{[").append(String.join(",", groups.keySet())).append("]");
		for (List<String> members : groups.values()) {
			List<String> entries = new ArrayList<>();
			for (String number : members) {
				String[] car = cars.get(number);
				entries.add(number + "&" + car[1] + "&" + (car[2] == null ? "" : car[2]));
			}
			reply.append(",[").append(String.join(",", entries)).append("]");
		}
		return reply.append("}").toString();
	}

	/** "carNo,time": the car's next route point, with the request's time. */
	static synchronized String status(String body) {
		String[] request = body.split(",", 2);
		List<String[]> route = routes.get(request[0]);
		if (route == null || request.length < 2) {
			return "{}";
		}
		int index = livePosition.merge(request[0], 1, Integer::sum) - 1;
		String[] p = route.get(index % route.size());
		String address = cars.get(request[0])[2];
		String reply = "{" + request[1] + "," + p[1] + "," + p[2] + "," + p[3] + "," + p[4] + ",10,"
				+ p[5] + "," + p[6] + "," + p[7];
		if (address != null) {
			reply += "," + address + "," + (Integer.parseInt(p[3]) > 0 ? "on" : "off");
		}
		return reply + "}";
	}

	/** "carNo,Y-M-D H:MM:SS,Y-M-D H:MM:SS": the points with start <= time < end, as {time,lon,lat,angle}. */
	static String history(String body) {
		String[] request = body.split(",");
		List<String> points = new ArrayList<>();
		if (request.length == 3 && routes.containsKey(request[0])) {
			String date = request[1].split(" ")[0];
			int start = seconds(request[1].split(" ")[1]);
			int end = seconds(request[2].split(" ")[1]);
			for (String[] p : routes.get(request[0])) {
				int t = seconds(p[0]);
				if (t >= start && t < end) {
					points.add("{" + date + " " + p[0] + "," + p[2] + "," + p[1] + "," + p[4] + "}");
				}
			}
		}
		return String.join(",", points);
	}

	static int seconds(String time) {
		String[] hms = time.split(":");
		return Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
	}
}
